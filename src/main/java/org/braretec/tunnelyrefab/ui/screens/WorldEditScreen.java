/*
 * Collects edited metadata for a world that was already uploaded and sends it, together with a
 * chosen local world folder, to WorldManager.updateWorld under the existing world's id. The
 * constructor seeds the type and visibility from the stored WorldInfo, and m_7856_ builds the four
 * text boxes and the toggle buttons from that state. Pressing Update World checks the fields on
 * the calling thread, then does the request on a new thread. Every change that thread makes to
 * statusMessage, uploadProgress or updating is posted through f_96541_.execute, and m_88315_ only
 * reads that state to draw the labels, the status line and the progress bar. After a success, a
 * second thread waits two seconds before passing a screen to f_96541_.m_91152_.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.WorldUploadRequest;

/**
 * Screen for editing world metadata and uploading updated world files
 */
public class WorldEditScreen extends Screen {
    /**
     * Target of Cancel and of m_7379_; after a success it also decides which screen comes next.
     */
    private final Screen parent;
    private final WorldInfo existingWorld;
    /**
     * Folder name sent as the request's world folder name and shown under the form.
     */
    private final String selectedLocalWorld;
    /**
     * Created per screen and used only for the single updateWorld call.
     */
    private final WorldManager worldManager;

    // Form fields (pre-populated with existing data)
    private EditBox nameBox;
    private EditBox descriptionBox;
    private EditBox tagsBox;
    private EditBox minecraftVersionBox;
    /**
     * Starts as the stored type even when it is not in WORLD_TYPES; worldTypeIndex then stays 0,
     * so the first press of the type button gives index 1, "Creative".
     */
    private String worldType;
    private boolean isPublic;
    /**
     * Not read from the existing world: each new screen starts with pruning on.
     */
    private boolean pruneChunks = true;

    // State
    private String statusMessage = "";
    /**
     * Set before the worker starts and cleared only inside f_96541_.execute callbacks, so a second
     * press is ignored while a request is running.
     */
    private boolean updating = false;
    /**
     * Last percentage reported by the progress callback; the bar is drawn only once this is above
     * 0.
     */
    private int uploadProgress = 0;

    /**
     * The array order is the order in which the type button cycles.
     */
    private static final String[] WORLD_TYPES = {
            "Survival", "Creative", "Adventure", "Hardcore", "Skyblock", "Modded"
    };
    private int worldTypeIndex = 0;

    public WorldEditScreen(Screen parent, WorldInfo existingWorld, String selectedLocalWorld) {
        super(Component.m_237113_("Edit World Metadata"));
        this.parent = parent;
        this.existingWorld = existingWorld;
        this.selectedLocalWorld = selectedLocalWorld;
        this.worldManager = new WorldManager();

        // Pre-populate with existing data
        this.worldType = existingWorld.getWorldType();
        this.isPublic = existingWorld.isPublic();

        // Find matching world type index
        for (int i = 0; i < WORLD_TYPES.length; i++) {
            // Exact, case-sensitive match; the first matching entry is used.
            if (WORLD_TYPES[i].equals(worldType)) {
                worldTypeIndex = i;
                break;
            }
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // With a field width of 300, every box's left edge is centerX - 150, so the column is
        // centred on half of f_96543_.
        int centerX = this.f_96543_ / 2;
        int startY = 50;
        int fieldWidth = 300;

        // World name
        String typedName = nameBox != null ? nameBox.m_94155_() : existingWorld.getName(); // edits stay on re-init
        this.nameBox = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY, fieldWidth, 20,
                Component.m_237113_("World Name"));
        this.nameBox.m_94199_(100);
        this.nameBox.m_94144_(typedName);
        this.m_142416_(nameBox);

        // Description
        String typedDescription = descriptionBox != null ? descriptionBox.m_94155_() : existingWorld.getDescription();
        this.descriptionBox = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY + 40, fieldWidth, 20,
                Component.m_237113_("Description"));
        this.descriptionBox.m_94199_(500);
        this.descriptionBox.m_94144_(typedDescription);
        this.m_142416_(descriptionBox);

        // Tags
        String typedTags = tagsBox != null ? tagsBox.m_94155_() : String.join(", ", existingWorld.getTags());
        this.tagsBox = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY + 80, fieldWidth, 20,
                Component.m_237113_("Tags"));
        this.tagsBox.m_94199_(200);
        this.tagsBox.m_94144_(typedTags);
        this.m_142416_(tagsBox);

        // Minecraft version
        String typedVersion = minecraftVersionBox != null ? minecraftVersionBox.m_94155_() : existingWorld.getMinecraftVersion();
        this.minecraftVersionBox = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY + 120, fieldWidth, 20,
                Component.m_237113_("Minecraft Version"));
        this.minecraftVersionBox.m_94199_(20);
        this.minecraftVersionBox.m_94144_(typedVersion);
        this.m_142416_(minecraftVersionBox);

        // World type button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Type: " + worldType), (button) -> {
            // Wraps around: pressing at index 5 ("Modded") returns to index 0 ("Survival").
            worldTypeIndex = (worldTypeIndex + 1) % WORLD_TYPES.length;
            worldType = WORLD_TYPES[worldTypeIndex];
            button.m_93666_(Component.m_237113_("Type: " + worldType));
        }).m_252987_(centerX - fieldWidth / 2, startY + 160, fieldWidth / 2 - 5, 20).m_253136_());

        // Public button
        this.m_142416_(Button.m_253074_(Component.m_237113_(isPublic ? "Public" : "Private"), (button) -> {
            isPublic = !isPublic;
            button.m_93666_(Component.m_237113_(isPublic ? "Public" : "Private"));
        }).m_252987_(centerX + 5, startY + 160, fieldWidth / 2 - 5, 20).m_253136_());

        // Prune chunks toggle
        this.m_142416_(
                Button.m_253074_(Component.m_237113_("Prune: " + (pruneChunks ? "ON" : "OFF")), (button) -> {
                    pruneChunks = !pruneChunks;
                    button.m_93666_(Component.m_237113_("Prune: " + (pruneChunks ? "ON" : "OFF")));
                }).m_252987_(centerX - fieldWidth / 2, startY + 190, fieldWidth, 20).m_253136_());

        // Update button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Update World"), (button) -> {
            updateWorld();
        }).m_252987_(centerX - 105, this.f_96544_ - 30, 100, 20).m_253136_());

        // Cancel button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), (button) -> {
            // Leaves without sending anything; typed edits are not kept.
            this.f_96541_.m_91152_(parent);
        }).m_252987_(centerX + 10, this.f_96544_ - 30, 100, 20).m_253136_());
    }

    /**
     * Validates the form, then runs the update request on a new thread and reports the outcome
     * through statusMessage.
     */
    private void updateWorld() {
        if (updating) {
            return;
        }

        // Validate inputs
        String name = nameBox.m_94155_().trim();
        if (name.isEmpty()) {
            statusMessage = "§cWorld name cannot be empty";
            return;
        }

        String description = descriptionBox.m_94155_().trim();
        if (description.isEmpty()) {
            statusMessage = "§cDescription cannot be empty";
            return;
        }

        String version = minecraftVersionBox.m_94155_().trim();
        if (version.isEmpty()) {
            statusMessage = "§cMinecraft version cannot be empty";
            return;
        }

        // Set here, before the thread starts, so a quick second click stops at the guard above.
        updating = true;
        statusMessage = "Preparing update...";
        uploadProgress = 0;

        // Run in background thread
        new Thread(() -> {
            try {
                // Parse tags
                String tagsInput = tagsBox.m_94155_().trim();
                List<String> tags = new ArrayList<>();
                if (!tagsInput.isEmpty()) {
                    // Splits on commas together with any surrounding whitespace, so "pvp ,
                    // city,survival" becomes [pvp, city, survival]; empty input leaves an empty
                    // list.
                    tags = Arrays.asList(tagsInput.split("\\s*,\\s*"));
                }

                // Create upload request with updated metadata
                WorldUploadRequest request = new WorldUploadRequest();
                request.setWorldFolderName(selectedLocalWorld);
                request.setWorldName(name);
                request.setDescription(description);
                request.setMinecraftVersion(version);
                request.setWorldType(worldType);
                request.setTags(tags);
                request.setPublic(isPublic);
                request.setPruneUninhabitedChunks(pruneChunks);

                // Set up progress callback
                request.setProgressCallback((percentage, currentFile) -> {
                    // Callbacks may come from the upload's thread, so the fields are changed only
                    // inside f_96541_.execute.
                    f_96541_.execute(() -> {
                        uploadProgress = percentage;
                        statusMessage = "Updating... " + percentage + "%";
                    });
                });

                // Update world
                WorldManager.UploadResult result = worldManager.updateWorld(existingWorld.getId(), request);

                // Update UI on main thread
                f_96541_.execute(() -> {
                    // Cleared on both success and failure, so the form can be submitted again.
                    updating = false;

                    if (result.isSuccess()) {
                        statusMessage = "§a✓ World updated successfully!";
                        // Return to the screen before the world selection after a delay
                        new Thread(() -> {
                            try {
                                // The two-second pause keeps the success message on screen before
                                // the switch.
                                Thread.sleep(2000);
                                f_96541_.execute(() -> {
                                    // Skipped when f_96541_.f_91080_ no longer refers to this
                                    // screen. When parent is a WorldUpdateScreen, that screen is
                                    // passed over and its own parent is passed to m_91152_
                                    // instead.
                                    if (f_96541_.f_91080_ == this) f_96541_.m_91152_(parent instanceof WorldUpdateScreen ?
                                            ((WorldUpdateScreen) parent).getParent() :
                                            parent);
                                });
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }).start();
                    } else {
                        // The message is whatever the result carries; the form stays filled in for
                        // a retry.
                        statusMessage = "§c✗ " + result.getMessage();
                    }
                });

            } catch (Exception e) {
                f_96541_.execute(() -> {
                    updating = false;
                    // A null exception message shows as "Update failed: null" through string
                    // concatenation.
                    statusMessage = "§cUpdate failed: " + e.getMessage();
                });
            }
        }).start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Title
        graphics.m_280137_(this.f_96547_, "Update: " + existingWorld.getName(), this.f_96543_ / 2, 15, 0xFFFFFF);
        graphics.m_280137_(this.f_96547_, "§7Edit metadata and upload new world file", this.f_96543_ / 2, 30, 0xAAAAAA);

        // Labels
        int centerX = this.f_96543_ / 2;
        int startY = 50;
        int fieldWidth = 300;

        graphics.m_280488_(this.f_96547_, "World Name:", centerX - fieldWidth / 2, startY - 10, 0xFFFFFF);
        graphics.m_280488_(this.f_96547_, "Description:", centerX - fieldWidth / 2, startY + 30, 0xFFFFFF);
        graphics.m_280488_(this.f_96547_, "Tags (comma separated):", centerX - fieldWidth / 2, startY + 70, 0xFFFFFF);
        graphics.m_280488_(this.f_96547_, "Minecraft Version:", centerX - fieldWidth / 2, startY + 110, 0xFFFFFF);

        // Local world info
        graphics.m_280137_(this.f_96547_, "§7Local world: §b" + selectedLocalWorld, this.f_96543_ / 2, startY + 220,
                0xAAAAAA);

        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, startY + 240, 0xFFFFFF);
        }

        // Progress bar (during update)
        if (updating && uploadProgress > 0) {
            int barWidth = 300;
            int barX = this.f_96543_ / 2 - barWidth / 2;
            int barY = startY + 260;

            // Background
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 10, 0x80202020);

            // Progress
            int progressWidth = (int) (barWidth * uploadProgress / 100.0);
            graphics.m_280509_(barX, barY, barX + progressWidth, barY + 10, 0x8000AAFF);

            // Border
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
            graphics.m_280509_(barX, barY + 9, barX + barWidth, barY + 10, 0xFF404040);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
