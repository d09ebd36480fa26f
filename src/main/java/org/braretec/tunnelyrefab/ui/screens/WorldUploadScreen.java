/*
 * Presents a form for picking a folder under the relative "saves" directory, describing it and
 * uploading it through WorldManager, but only after a background scan of that folder reports it
 * safe. m_7856_ lays out the widgets and, when it runs again, restores the text typed into the
 * previous boxes; cycling the world or the type changes state and then calls m_6575_. Scanning and
 * uploading each run on a new thread and pass results back through f_96541_.execute, where they
 * update scanResult, the status text and the flags that m_88315_ reads every frame. The scanning
 * and uploading flags stop a second scan or upload from starting while one is running.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.WorldScannerUtil;
import org.braretec.tunnelyrefab.worlds.WorldUploadRequest;

/**
 * World upload screen with form for all world metadata
 */
public class WorldUploadScreen extends Screen {
    /**
     * Screen that Back and Cancel return to; it is also passed on to LoginScreen and
     * WorldBrowserScreen so those can come back to the same place.
     */
    private final Screen parent;
    /**
     * Created per screen instance; its isAuthenticated check decides whether m_7856_ builds the
     * form at all.
     */
    private final WorldManager worldManager;
    
    // Form fields
    private EditBox nameBox;
    private EditBox descBox1;
    private EditBox descBox2;
    private EditBox descBox3;
    private EditBox versionBox;
    private EditBox tagBox;

    // State
    private List<String> availableWorlds = new ArrayList<>();
    /**
     * Position in availableWorlds. The list is reloaded on every build while the index is kept, so
     * it can be at or past the end; every reader checks it against the size first.
     */
    private int selectedWorldIndex = 0;
    /**
     * Expected to be one of the four names in cycleWorldType; an unknown value gives indexOf -1
     * there, which cycles to the first type.
     */
    private String worldType = "survival";
    private boolean isPublic = true;
    private boolean pruneChunks = true;
    /**
     * Trimmed, lowercased, unique and at most five entries, all enforced by addTag.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * Null means there is no verdict for the current world yet; uploadWorld refuses to start until
     * this is set and reports safe.
     */
    private WorldScannerUtil.ScanResult scanResult = null;
    private boolean scanning = false;
    private boolean uploading = false;
    private String statusMessage = "";
    private int statusColor = 0xAAAAAA;
    /**
     * Percent used by the progress bar: the fill width is 200 * uploadProgress / 100, so 45 gives
     * 90 pixels.
     */
    private int uploadProgress = 0;
    
    public WorldUploadScreen(Screen parent) {
        super(Component.m_237113_("Upload World"));
        this.parent = parent;
        this.worldManager = new WorldManager();
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        // Without authentication only these two buttons are added and the method returns early, so
        // the form boxes stay null and none of the scan or upload buttons exist.
        if (!worldManager.isAuthenticated()) {
            statusMessage = "§cYou must be logged in to upload worlds";
            statusColor = 0xFF5555;
            
            // Show login and back buttons
            this.m_142416_(Button.m_253074_(
                Component.m_237113_("Go to Login"),
                button -> f_96541_.m_91152_(new LoginScreen(parent))
            ).m_252987_(f_96543_ / 2 - 75, f_96544_ / 2, 150, 20).m_253136_());
            
            this.m_142416_(Button.m_253074_(
                Component.m_237113_("Back"),
                button -> f_96541_.m_91152_(parent)
            ).m_252987_(f_96543_ / 2 - 50, f_96544_ / 2 + 30, 100, 20).m_253136_());
            return;
        }
        
        // The form is a 300-pixel column centered on the screen; with a width of 854, centerX is
        // 427 and leftX is 277.
        int centerX = f_96543_ / 2;
        int leftX = centerX - 150;
        
        // What was typed stays when the screen is re-initialized (world or type changed, window resized)
        List<String> typed = nameBox == null ? null : List.of(nameBox.m_94155_(), descBox1.m_94155_(),
            descBox2.m_94155_(), descBox3.m_94155_(), versionBox.m_94155_(), tagBox.m_94155_());
        
        // Load available worlds
        loadAvailableWorlds();
        
        // World selection button (cycles through worlds)
        String worldLabel = availableWorlds.isEmpty() ? "No worlds found" : 
            (selectedWorldIndex < availableWorlds.size() ? availableWorlds.get(selectedWorldIndex) : "Select world");
        
        // The label is fixed when the button is built, so a new selection only shows after the
        // screen is built again, which cycleWorld triggers.
        this.m_142416_(Button.m_253074_(
            Component.m_237113_(worldLabel),
            button -> cycleWorld()
        ).m_252987_(leftX, 35, 300, 20).m_253136_());
        
        // Name
        nameBox = new EditBox(f_96547_, leftX, 75, 300, 20, Component.m_237113_("Name"));
        nameBox.m_94199_(100);
        nameBox.m_257771_(Component.m_237113_("World display name"));
        m_142416_(nameBox);
        
        // Description (3 lines)
        descBox1 = new EditBox(f_96547_, leftX, 115, 300, 20, Component.m_237113_("Description 1"));
        descBox1.m_94199_(166);
        descBox1.m_257771_(Component.m_237113_("Description line 1"));
        m_142416_(descBox1);
        
        descBox2 = new EditBox(f_96547_, leftX, 140, 300, 20, Component.m_237113_("Description 2"));
        descBox2.m_94199_(166);
        descBox2.m_257771_(Component.m_237113_("Description line 2"));
        m_142416_(descBox2);
        
        descBox3 = new EditBox(f_96547_, leftX, 165, 300, 20, Component.m_237113_("Description 3"));
        descBox3.m_94199_(166);
        descBox3.m_257771_(Component.m_237113_("Description line 3"));
        m_142416_(descBox3);
        
        // Version and Type (side by side)
        versionBox = new EditBox(f_96547_, leftX, 205, 145, 20, Component.m_237113_("Version"));
        versionBox.m_94199_(20);
        // Default version text; on a rebuild the restore step below overwrites it with whatever
        // was typed.
        versionBox.m_94144_("1.20.1");
        m_142416_(versionBox);
        
        // Like the world button, its label is set at build time, which is why cycleWorldType calls
        // m_6575_ after changing worldType.
        this.m_142416_(Button.m_253074_(
            Component.m_237113_(worldType),
            button -> cycleWorldType()
        ).m_252987_(leftX + 155, 205, 145, 20).m_253136_());
        
        // Tags
        tagBox = new EditBox(f_96547_, leftX, 245, 250, 20, Component.m_237113_("Tag"));
        tagBox.m_94199_(30);
        tagBox.m_257771_(Component.m_237113_("Add tag..."));
        m_142416_(tagBox);
        
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("+"),
            button -> addTag()
        ).m_252987_(leftX + 255, 245, 45, 20).m_253136_());
        
        // Visibility and prune settings
        this.m_142416_(Button.m_253074_(
            Component.m_237113_(isPublic ? "Public" : "Private"),
            button -> {
                // These two toggles relabel their own button in place, so they do not need a
                // rebuild.
                toggleVisibility();
                button.m_93666_(Component.m_237113_(isPublic ? "Public" : "Private"));
            }
        ).m_252987_(leftX, 285, 95, 20).m_253136_());
        
        this.m_142416_(Button.m_253074_(
            Component.m_237113_(pruneChunks ? "Prune: ON" : "Prune: OFF"),
            button -> {
                togglePruneChunks();
                button.m_93666_(Component.m_237113_(pruneChunks ? "Prune: ON" : "Prune: OFF"));
            }
        ).m_252987_(leftX + 100, 285, 95, 20).m_253136_());
        
        // Scan button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Scan World"),
            button -> scanWorld()
        ).m_252987_(leftX + 200, 285, 100, 20).m_253136_());
        
        // Upload and Cancel buttons
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Upload"),
            button -> uploadWorld()
        ).m_252987_(centerX - 50, f_96544_ - 30, 100, 20).m_253136_());
        
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Cancel"),
            button -> f_96541_.m_91152_(parent)
        ).m_252987_(centerX + 55, f_96544_ - 30, 100, 20).m_253136_());
        
        // typed is non-null only when boxes from an earlier build existed, and restoring happens
        // after all new boxes are created; only the first build fills the name from the folder and
        // starts a scan.
        if (typed != null) {
            nameBox.m_94144_(typed.get(0));
            descBox1.m_94144_(typed.get(1));
            descBox2.m_94144_(typed.get(2));
            descBox3.m_94144_(typed.get(3));
            versionBox.m_94144_(typed.get(4));
            tagBox.m_94144_(typed.get(5));
        } else if (selectedWorldIndex < availableWorlds.size()) {
            // Auto-fill name from the selected world
            nameBox.m_94144_(availableWorlds.get(selectedWorldIndex));
            scanWorld();
        }
    }
    
    /**
     * Collects the names of directories directly inside "saves", resolved against the working
     * directory, in whatever order Files.list returns them. If the folder is missing or listing
     * fails, the previous list stays as it was, which is the initial empty list on the first call.
     */
    private void loadAvailableWorlds() {
        try {
            Path savesDir = Paths.get("saves");
            if (Files.exists(savesDir)) {
                try (Stream<Path> folders = Files.list(savesDir)) {
                    availableWorlds = folders
                        .filter(Files::isDirectory)
                        .map(p -> p.getFileName().toString())
                        .collect(Collectors.toList());
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to load worlds: " + e.getMessage());
        }
    }
    
    /**
     * Wraps around: with three worlds, index 2 moves to 0. The name box is overwritten with the
     * folder name before the rebuild, so the restore step in m_7856_ carries the new name over.
     */
    private void cycleWorld() {
        if (availableWorlds.isEmpty()) return;
        selectedWorldIndex = (selectedWorldIndex + 1) % availableWorlds.size();
        String worldName = availableWorlds.get(selectedWorldIndex);
        nameBox.m_94144_(worldName);
        scanResult = null; // the last verdict was for the previous world
        scanWorld();
        m_6575_(f_96541_, f_96543_, f_96544_);
    }
    
    private void cycleWorldType() {
        String[] types = {"survival", "creative", "adventure", "spectator"};
        int currentIndex = Arrays.asList(types).indexOf(worldType);
        // From "spectator" (index 3), (3 + 1) % 4 is 0, so the cycle returns to "survival".
        worldType = types[(currentIndex + 1) % types.length];
        m_6575_(f_96541_, f_96543_, f_96544_);
    }
    
    private void toggleVisibility() {
        isPublic = !isPublic;
    }
    
    private void togglePruneChunks() {
        pruneChunks = !pruneChunks;
    }
    
    /**
     * Input such as "  PvP " becomes "pvp". Empty text, a duplicate or a sixth tag is ignored
     * silently, and the box is cleared only when the tag was added, so rejected text stays for
     * editing.
     */
    private void addTag() {
        String tag = tagBox.m_94155_().trim().toLowerCase();
        if (!tag.isEmpty() && !tags.contains(tag) && tags.size() < 5) {
            tags.add(tag);
            tagBox.m_94144_("");
        }
    }
    
    /**
     * Called only from the tag drawing loop in m_88315_.
     */
    private void removeTag(String tag) {
        tags.remove(tag);
    }
    
    private void scanWorld() {
        if (availableWorlds.isEmpty() || selectedWorldIndex >= availableWorlds.size()) {
            statusMessage = "§cNo world selected";
            statusColor = 0xFF5555;
            return;
        }
        
        // A scan already running is not restarted; its callback compares folders and scans again
        // if the selection moved, so a world picked mid-scan still gets its own scan.
        if (scanning) return;
        
        scanning = true;
        statusMessage = "Scanning world for security issues...";
        statusColor = 0xFFFF55;
        
        // Captured before the thread starts so the callback can tell whether the result still
        // belongs to the selected world.
        String worldFolder = availableWorlds.get(selectedWorldIndex);
        
        new Thread(() -> {
            try {
                Path worldPath = Paths.get("saves").resolve(worldFolder);
                WorldScannerUtil.ScanResult result = WorldScannerUtil.scanWorld(worldPath);
                
                f_96541_.execute(() -> {
                    // Runs through f_96541_.execute, like every state change in this class, so the
                    // fields are not written from the worker thread.
                    if (!worldFolder.equals(availableWorlds.get(selectedWorldIndex))) {
                        scanning = false;
                        scanWorld(); // another world was selected meanwhile: scan that one
                        return;
                    }
                    scanResult = result;
                    scanning = false;
                    
                    if (result.isSafe()) {
                        statusMessage = "§a✓ Scan complete: Safe (" + result.getFileCount() + " files, " + result.getFormattedSize() + ")";
                        statusColor = 0x55FF55;
                    } else {
                        statusMessage = "§c✗ Security issues found: " + result.getBlockedFiles().size() + " blocked files";
                        statusColor = 0xFF5555;
                    }
                });
            } catch (Exception e) {
                // scanResult is left untouched on failure; after cycleWorld it is already null, so
                // upload stays blocked.
                f_96541_.execute(() -> {
                    scanning = false;
                    statusMessage = "§cScan failed: " + e.getMessage();
                    statusColor = 0xFF5555;
                });
            }
        }).start();
    }
    
    /**
     * Checks run in a fixed order (busy, selection, scan present, scan safe, name), and the first
     * failing check sets the status and stops.
     */
    private void uploadWorld() {
        if (uploading) return;
        
        if (availableWorlds.isEmpty() || selectedWorldIndex >= availableWorlds.size()) {
            statusMessage = "§cNo world selected";
            statusColor = 0xFF5555;
            return;
        }
        
        // cycleWorld clears scanResult, so after switching worlds an upload waits for the new scan
        // to finish.
        if (scanResult == null) {
            statusMessage = "§cPlease scan the world first";
            statusColor = 0xFF5555;
            return;
        }
        
        if (!scanResult.isSafe()) {
            statusMessage = "§cWorld has security issues, cannot upload";
            statusColor = 0xFF5555;
            return;
        }
        
        String worldName = nameBox.m_94155_().trim();
        if (worldName.isEmpty()) {
            statusMessage = "§cPlease enter a world name";
            statusColor = 0xFF5555;
            return;
        }
        
        // Cleared only inside the callbacks below, so a second Upload click is ignored until the
        // worker thread has reported back.
        uploading = true;
        statusMessage = "Preparing upload...";
        uploadProgress = 0;
        
        // Build upload request
        WorldUploadRequest request = new WorldUploadRequest();
        request.setWorldName(worldName);
        request.setWorldFolderName(availableWorlds.get(selectedWorldIndex));
        // Always three lines joined by two newlines, even when boxes are empty: "a", "", ""
        // becomes "a\n\n".
        request.setDescription(descBox1.m_94155_() + "\n" + descBox2.m_94155_() + "\n" + descBox3.m_94155_());
        request.setMinecraftVersion(versionBox.m_94155_());
        request.setWorldType(worldType);
        // A new list is passed, so adding or removing tags on screen after this point does not
        // change the request.
        request.setTags(new ArrayList<>(tags));
        request.setPublic(isPublic);
        request.setPruneUninhabitedChunks(pruneChunks);
        
        // Set progress callback
        request.setProgressCallback((percentage, currentFile) -> {
            // Progress updates are handed over through execute, so uploadProgress and the status
            // text are written in the same way as the final result.
            f_96541_.execute(() -> {
                uploadProgress = percentage;
                statusMessage = "Uploading... " + percentage + "%";
            });
        });
        
        // Upload
        new Thread(() -> {
            try {
                WorldManager.UploadResult result = worldManager.uploadWorld(request);
                
                f_96541_.execute(() -> {
                    uploading = false;
                    if (result.isSuccess()) {
                        statusMessage = "§a✓ " + result.getMessage();
                        statusColor = 0x55FF55;
                        
                        // Return to browser after 2 seconds
                        new Thread(() -> {
                            try {
                                // Leaves the success message on screen for two seconds before
                                // switching screens.
                                Thread.sleep(2000);
                                f_96541_.execute(() -> {
                                    // Switches only while f_96541_.f_91080_ is still this screen,
                                    // so leaving by Cancel during the delay is not undone.
                                    if (f_96541_.f_91080_ == this) f_96541_.m_91152_(new WorldBrowserScreen(parent));
                                });
                            } catch (InterruptedException e) {}
                        }).start();
                    } else {
                        statusMessage = "§c✗ " + result.getMessage();
                        statusColor = 0xFF5555;
                    }
                });
            } catch (Exception e) {
                f_96541_.execute(() -> {
                    uploading = false;
                    statusMessage = "§cUpload failed: " + e.getMessage();
                    statusColor = 0xFF5555;
                });
            }
        }).start();
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        
        // Title
        graphics.m_280137_(f_96547_, "📤 Upload World", f_96543_ / 2, 15, 0xFFFFFF);
        
        int centerX = f_96543_ / 2;
        int leftX = centerX - 150;
        
        // Labels
        graphics.m_280488_(f_96547_, "Select World:", leftX, 25, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Display Name:", leftX, 65, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Description:", leftX, 105, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "MC Version:", leftX, 195, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Tags:", leftX, 235, 0xFFFFFF);
        graphics.m_280488_(f_96547_, "Visibility:", leftX, 275, 0xFFFFFF);
        
        // Tags display
        int tagY = 270;
        // Tags are drawn left to right as 60-pixel chips with 5-pixel gaps: the third chip starts
        // at leftX + 130, and five chips span 320 pixels.
        int tagX = leftX;
        for (String tag : tags) {
            int tagWidth = 60;
            graphics.m_280509_(tagX, tagY, tagX + tagWidth, tagY + 15, 0x80404040);
            graphics.m_280488_(f_96547_, tag, tagX + 3, tagY + 3, 0xFFFFFF);
            
            // X button to remove
            if (mouseX >= tagX + 52 && mouseX <= tagX + 58 && mouseY >= tagY + 2 && mouseY <= tagY + 13) {
                // The remove hot spot is the 6-by-11 area at offsets 52 to 58 of the chip, where
                // the "x" is drawn.
                graphics.m_280509_(tagX + 52, tagY + 2, tagX + 58, tagY + 13, 0x80FF0000);
                // Removal happens during drawing whenever this check passes while the pointer is
                // over the hot spot, not through a separate click handler.
                if (f_96541_.f_91067_.m_91560_()) {
                    removeTag(tag);
                    // The list was modified, so stop iterating over it
                    break;
                }
            }
            graphics.m_280488_(f_96547_, "x", tagX + 53, tagY + 3, 0xFFFFFF);
            
            tagX += tagWidth + 5;
        }
        
        // Scan results
        if (scanResult != null) {
            // Result panel 300 by 45 pixels under the settings row, with three text rows at
            // offsets 5, 18 and 31.
            int boxY = 315;
            int boxHeight = 45;
            graphics.m_280509_(leftX, boxY, leftX + 300, boxY + boxHeight, 0x80202020);
            graphics.m_280509_(leftX, boxY, leftX + 300, boxY + 1, 0xFF404040);
            
            if (scanResult.isSafe()) {
                graphics.m_280488_(f_96547_, "§aSize: " + scanResult.getFormattedSize() + " (uncompressed)", leftX + 5, boxY + 5, 0x55FF55);
                graphics.m_280488_(f_96547_, "§aFiles: " + scanResult.getFileCount(), leftX + 5, boxY + 18, 0x55FF55);
                graphics.m_280488_(f_96547_, "§aStatus: ✓ Safe to upload", leftX + 5, boxY + 31, 0x55FF55);
            } else {
                graphics.m_280488_(f_96547_, "§cBlocked files: " + scanResult.getBlockedFiles().size(), leftX + 5, boxY + 5, 0xFF5555);
                graphics.m_280488_(f_96547_, "§cCannot upload - security issues", leftX + 5, boxY + 18, 0xFF5555);
                if (!scanResult.getBlockedFiles().isEmpty()) {
                    String firstBlocked = scanResult.getBlockedFiles().get(0);
                    // Names longer than 40 characters keep the first 37 and gain "...", so the
                    // shown text is at most 40 characters.
                    if (firstBlocked.length() > 40) {
                        firstBlocked = firstBlocked.substring(0, 37) + "...";
                    }
                    graphics.m_280488_(f_96547_, "§c" + firstBlocked, leftX + 5, boxY + 31, 0xFF5555);
                }
            }
        }
        
        // Status message
        if (!statusMessage.isEmpty()) {
            // Centered 45 pixels above the bottom edge, just above the Upload and Cancel buttons
            // at height minus 30.
            graphics.m_280137_(f_96547_, statusMessage, f_96543_ / 2, f_96544_ - 45, statusColor);
        }
        
        // Upload progress bar
        if (uploading && uploadProgress > 0) {
            // Drawn only while uploading with progress above zero, so "Preparing upload..."
            // appears without a bar.
            int barWidth = 200;
            int barX = centerX - barWidth / 2;
            int barY = f_96544_ - 60;
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 10, 0x80202020);
            // Integer arithmetic: at 37 percent the fill is 200 * 37 / 100 = 74 pixels wide.
            graphics.m_280509_(barX, barY, barX + (barWidth * uploadProgress / 100), barY + 10, 0x8055FF55);
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
            graphics.m_280509_(barX, barY + 9, barX + barWidth, barY + 10, 0xFF404040);
        }
        
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
