/*
 * Lists the signed-in user's worlds fetched through a WorldManager, and lets each card be viewed,
 * re-scanned, reported, updated or deleted. If worldManager reports no authentication, setup adds
 * only a login button and a back button; otherwise it adds upload and back buttons and starts
 * loadMyWorlds. Network calls run on a new thread, and their results come back through
 * f_96541_.execute, where myWorlds, statusMessage and loading are changed. The card buttons are
 * not widgets: renderWorldEntry draws them and records the one under the mouse in hoveredWorld and
 * hoveredButton, and m_6375_ acts on that record. While the loading flag is set, no second load,
 * delete or re-scan can start, and every card button except View is hidden.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.ui.ScanStatusColors;
import org.braretec.tunnelyrefab.worlds.ui.ScanStatusRenderer;

/**
 * Screen for viewing worlds uploaded by the current user
 * Allows deleting worlds
 */
public class MyWorldsScreen extends Screen {
    /**
     * The Back buttons return here, and LoginScreen receives it too; child screens opened from a
     * card or from the upload button get this screen as their parent instead.
     */
    private final Screen parent;
    /**
     * A new instance is made for each screen. Its authentication state is read once during setup,
     * and its fetch, delete and scan calls are made from worker threads.
     */
    private final WorldManager worldManager;

    // My worlds state
    private List<WorldInfo> myWorlds = new ArrayList<>();
    /**
     * Pixels the list is shifted up. The scroll handler keeps it within 0..maxScrollOffset, and it
     * is reset to 0 whenever a load result is applied.
     */
    private int scrollOffset = 0;
    /**
     * Vertical pitch of each card. The drawn card is 5 pixels shorter than this, which leaves a
     * gap between cards.
     */
    private final int WORLD_ENTRY_HEIGHT = 75;
    /**
     * Recomputed by updateMaxScroll when a load result is applied.
     */
    private int maxScrollOffset = 0;

    /**
     * Shared guard for loadMyWorlds, deleteWorld and rescanWorld. It is set before a worker thread
     * starts and cleared only inside that worker's execute callback.
     */
    private boolean loading = false;
    private String statusMessage = "";

    // Track which button is hovered
    private WorldInfo hoveredWorld = null;
    /**
     * Together with hoveredWorld, this is refilled on every list draw. The string must match one
     * of the five literals that m_6375_ compares against.
     */
    private String hoveredButton = null;  // "view", "rescan", "report", "update", "delete"

    public MyWorldsScreen(Screen parent) {
        super(Component.m_237113_("My Worlds"));
        this.parent = parent;
        this.worldManager = new WorldManager();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;

        // When not authenticated, the list is never loaded, so myWorlds stays empty and the list
        // area draws nothing.
        if (!worldManager.isAuthenticated()) {
            statusMessage = "§cYou must be logged in to manage your worlds";

            // Add login button
            this.m_142416_(Button.m_253074_(Component.m_237113_("Go to Login"), (button) -> {
                // LoginScreen receives the original parent, not this screen.
                this.f_96541_.m_91152_(new LoginScreen(this.parent));
            }).m_252987_(centerX - 75, this.f_96544_ / 2, 150, 20).m_253136_());

            // Add back button
            this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), (button) -> {
                this.f_96541_.m_91152_(this.parent);
            }).m_252987_(centerX - 50, this.f_96544_ / 2 + 30, 100, 20).m_253136_());

            // Returning here skips adding the upload button and skips starting a fetch.
            return;
        }

        // Add buttons
        this.m_142416_(Button.m_253074_(Component.m_237113_("Upload New World"), (button) -> {
            // The upload screen gets this screen as its parent.
            this.f_96541_.m_91152_(new WorldUploadScreen(this));
        }).m_252987_(centerX - 105, this.f_96544_ - 30, 110, 20).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), (button) -> {
            this.f_96541_.m_91152_(this.parent);
        }).m_252987_(centerX + 10, this.f_96544_ - 30, 100, 20).m_253136_());

        // Load my worlds
        loadMyWorlds();
    }

    /**
     * Fetches the list on a worker thread, then applies it in one execute callback, so the list
     * swap and the scroll bound change together. A call made while loading is set is dropped, not
     * queued.
     */
    private void loadMyWorlds() {
        if (loading) return;

        loading = true;
        statusMessage = "Loading your worlds...";

        new Thread(() -> {
            try {
                List<WorldInfo> worlds = worldManager.getMyWorlds();

                this.f_96541_.execute(() -> {
                    myWorlds = worlds;
                    // Scroll is reset because the old offset may exceed the new list's bound.
                    scrollOffset = 0;
                    // This must come after the assignment above, because it reads myWorlds.size().
                    updateMaxScroll();
                    loading = false;
                    if (myWorlds.isEmpty()) {
                        statusMessage = "You haven't uploaded any worlds yet";
                    } else {
                        statusMessage = "Loaded " + myWorlds.size() + " worlds";
                    }
                });

            } catch (Exception e) {
                this.f_96541_.execute(() -> {
                    // If e.getMessage() is null, the string concatenation shows the word null.
                    statusMessage = "§cFailed to load worlds: " + e.getMessage();
                    loading = false;
                });
            }
        }).start();
    }

    /**
     * Deletes by world id on a worker thread. On success it reloads the whole list rather than
     * removing the entry locally; on failure myWorlds is left untouched.
     */
    private void deleteWorld(WorldInfo world) {
        if (loading) return;

        loading = true;
        statusMessage = "Deleting " + world.getName() + "...";

        new Thread(() -> {
            try {
                boolean success = worldManager.deleteWorld(world.getId());

                this.f_96541_.execute(() -> {
                    // loading is cleared before loadMyWorlds is called, because its guard would
                    // otherwise return at once and the list would keep showing the deleted world.
                    loading = false;
                    if (success) {
                        statusMessage = "§a✓ World deleted";
                        // The reload immediately replaces the success message with its own loading
                        // text.
                        loadMyWorlds();  // Reload list
                    } else {
                        statusMessage = "§c✗ Failed to delete world";
                    }
                });

            } catch (Exception e) {
                this.f_96541_.execute(() -> {
                    loading = false;
                    statusMessage = "§cDelete failed: " + e.getMessage();
                });
            }
        }).start();
    }

    private void viewWorld(WorldInfo world) {
        // Open world details screen
        this.f_96541_.m_91152_(new WorldDetailsScreen(this, world));
    }

    /**
     * Example: 10 worlds give 750 pixels of content. With a screen height of 400 the visible
     * height is 300, so the offset can reach 450. If the cards fit in the visible height, the
     * result is clamped to 0.
     */
    private void updateMaxScroll() {
        int visibleHeight = this.f_96544_ - 100;
        int contentHeight = myWorlds.size() * WORLD_ENTRY_HEIGHT;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.m_88315_ is called after the list, so whatever it draws lands on top of the cards.
        this.m_280273_(graphics);

        // Title
        graphics.m_280137_(this.f_96547_, "📁 My Uploaded Worlds", this.f_96543_ / 2, 15, 0xFFFFFF);

        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, 35, 0xAAAAAA);
        }

        // Draw world list
        renderWorldList(graphics, mouseX, mouseY);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws only the cards that overlap the band from y=55 to height-50, placing each at 55 + i*75
     * - scrollOffset. Example: scrollOffset 100 puts card 0 at -45; since -45+75=30 is above 55,
     * it is skipped. Card 1 at 30 is drawn because its bottom edge, 105, reaches the band.
     */
    private void renderWorldList(GuiGraphics graphics, int mouseX, int mouseY) {
        int startY = 55;
        int endY = this.f_96544_ - 50;
        int centerX = this.f_96543_ / 2;
        int entryWidth = 400;
        int entryX = centerX - entryWidth / 2;

        graphics.m_280588_(0, startY, this.f_96543_, endY);

        // Which button is hovered is worked out again each frame, from what is under the mouse now
        hoveredWorld = null;
        hoveredButton = null;
        int yOffset = startY - scrollOffset;
        // Cards only count as hovered while the mouse is inside the list's area
        int listMouseY = mouseY >= startY && mouseY <= endY ? mouseY : Integer.MIN_VALUE;
        for (int i = 0; i < myWorlds.size(); i++) {
            WorldInfo world = myWorlds.get(i);
            int entryY = yOffset + (i * WORLD_ENTRY_HEIGHT);

            // Only render if visible
            if (entryY + WORLD_ENTRY_HEIGHT >= startY && entryY <= endY) {
                // listMouseY is passed instead of mouseY so that hover and clicks ignore the parts
                // of cards cut off by the band.
                renderWorldEntry(graphics, world, entryX, entryY, entryWidth, mouseX, listMouseY);
            }
        }

        // Closes the region opened by m_280588_ before the loop; the two calls must stay paired
        // around the card drawing.
        graphics.m_280618_();
    }

    /**
     * Draws one card and its buttons. As a side effect, it writes hoveredWorld and hoveredButton
     * when the mouse is over a button; it never clears them, because renderWorldList does that
     * before the loop.
     */
    private void renderWorldEntry(GuiGraphics graphics, WorldInfo world, int x, int y, int width,
                                  int mouseX, int mouseY) {
        // Check if mouse is over entry
        boolean hovered = mouseX >= x && mouseX <= x + width &&
                         mouseY >= y && mouseY <= y + WORLD_ENTRY_HEIGHT - 5;

        int bgColor = hovered ? 0x80404040 : 0x80202020;
        graphics.m_280509_(x, y, x + width, y + WORLD_ENTRY_HEIGHT - 5, bgColor);

        // Border
        graphics.m_280509_(x, y, x + width, y + 1, 0xFF404040);
        // The bottom border is one pixel tall and sits at the card's lower edge, 70 pixels below
        // its top.
        graphics.m_280509_(x, y + WORLD_ENTRY_HEIGHT - 5, x + width, y + WORLD_ENTRY_HEIGHT - 4, 0xFF404040);

        // World info
        graphics.m_280488_(this.f_96547_, world.getName(), x + 5, y + 5, 0xFFFFFF);

        // Visibility indicator
        String visibilityText = world.isPublic() ? "§aPublic" : "§7Private";
        graphics.m_280488_(this.f_96547_, visibilityText, x + 5, y + 18, 0xAAAAAA);

        // Stats
        String statsLine = "§7" + world.getFormattedRating() + " | 📥 " + world.getFormattedDownloadCount();
        graphics.m_280488_(this.f_96547_, statsLine, x + 80, y + 18, 0xAAAAAA);

        // Scan status and warning icon
        String scanStatus = ScanStatusRenderer.getStatusText(world, true);
        String warningIcon = ScanStatusRenderer.getWarningIcon(world);
        int statusColor = ScanStatusColors.getStatusColor(world);

        // The icon and a separating space are added only when ScanStatusRenderer returns a
        // non-empty icon; otherwise the status text alone starts at the same x.
        if (!warningIcon.isEmpty()) {
            graphics.m_280488_(this.f_96547_, warningIcon + " " + scanStatus, x + 5, y + 31, statusColor);
        } else {
            graphics.m_280488_(this.f_96547_, scanStatus, x + 5, y + 31, statusColor);
        }

        graphics.m_280488_(this.f_96547_, "§7Uploaded: " + world.getFormattedCreatedAt(), x + 5, y + 44, 0x888888);

        // Action buttons (View, Re-scan, Report, Update, Delete)
        int buttonY = y + WORLD_ENTRY_HEIGHT - 17;
        int buttonWidth = 60;
        int buttonHeight = 18;
        // Buttons are placed left to right in 65-pixel steps starting at x+5. buttonIndex advances
        // only for buttons actually drawn, so hidden buttons leave no gap. Example: with Re-scan
        // hidden and Report shown, Report takes index 1 at x+70.
        int buttonSpacing = 65;
        int buttonIndex = 0;

        // View button
        int viewX = x + 5 + (buttonSpacing * buttonIndex);
        boolean viewHovered = isMouseOverButton(mouseX, mouseY, viewX, buttonY, buttonWidth, buttonHeight);
        if (viewHovered) {
            graphics.m_280509_(viewX, buttonY, viewX + buttonWidth, buttonY + buttonHeight, 0x80FFFFFF);
            hoveredWorld = world;
            hoveredButton = "view";
        } else {
            graphics.m_280509_(viewX, buttonY, viewX + buttonWidth, buttonY + buttonHeight, 0x80808080);
        }
        graphics.m_280137_(this.f_96547_, "View", viewX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
        buttonIndex++;

        // Re-scan button
        if (!loading && ScanStatusRenderer.shouldShowRescanButton(world)) {
            int rescanX = x + 5 + (buttonSpacing * buttonIndex);
            boolean rescanHovered = isMouseOverButton(mouseX, mouseY, rescanX, buttonY, buttonWidth, buttonHeight);
            if (rescanHovered) {
                graphics.m_280509_(rescanX, buttonY, rescanX + buttonWidth, buttonY + buttonHeight, 0x80FFAA00);
                hoveredWorld = world;
                hoveredButton = "rescan";
            } else {
                graphics.m_280509_(rescanX, buttonY, rescanX + buttonWidth, buttonY + buttonHeight, 0x80885500);
            }
            graphics.m_280137_(this.f_96547_, "Re-scan", rescanX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
            buttonIndex++;
        }

        // Report button
        if (!loading && ScanStatusRenderer.shouldShowReportButton(world)) {
            int reportX = x + 5 + (buttonSpacing * buttonIndex);
            boolean reportHovered = isMouseOverButton(mouseX, mouseY, reportX, buttonY, buttonWidth, buttonHeight);
            if (reportHovered) {
                graphics.m_280509_(reportX, buttonY, reportX + buttonWidth, buttonY + buttonHeight, 0x80FF5555);
                hoveredWorld = world;
                hoveredButton = "report";
            } else {
                graphics.m_280509_(reportX, buttonY, reportX + buttonWidth, buttonY + buttonHeight, 0x80883333);
            }
            graphics.m_280137_(this.f_96547_, "Report", reportX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
            buttonIndex++;
        }

        // Update button
        if (!loading) {
            int updateX = x + 5 + (buttonSpacing * buttonIndex);
            boolean updateHovered = isMouseOverButton(mouseX, mouseY, updateX, buttonY, buttonWidth, buttonHeight);
            if (updateHovered) {
                graphics.m_280509_(updateX, buttonY, updateX + buttonWidth, buttonY + buttonHeight, 0x8000AAFF);
                hoveredWorld = world;
                hoveredButton = "update";
            } else {
                graphics.m_280509_(updateX, buttonY, updateX + buttonWidth, buttonY + buttonHeight, 0x80005588);
            }
            graphics.m_280137_(this.f_96547_, "Update", updateX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
            buttonIndex++;
        }

        // Delete button
        if (!loading) {
            int deleteX = x + 5 + (buttonSpacing * buttonIndex);
            boolean deleteHovered = isMouseOverButton(mouseX, mouseY, deleteX, buttonY, buttonWidth, buttonHeight);
            if (deleteHovered) {
                graphics.m_280509_(deleteX, buttonY, deleteX + buttonWidth, buttonY + buttonHeight, 0x80FF0000);
                hoveredWorld = world;
                hoveredButton = "delete";
            } else {
                graphics.m_280509_(deleteX, buttonY, deleteX + buttonWidth, buttonY + buttonHeight, 0x80800000);
            }
            // There is no buttonIndex increment here because Delete is the last button.
            graphics.m_280137_(this.f_96547_, "Delete", deleteX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
        }
    }

    private void updateWorld(WorldInfo world) {
        // Open world update screen
        this.f_96541_.m_91152_(new WorldUpdateScreen(this, world));
    }

    /**
     * Acts on the hover state recorded by the most recent list draw, not on the click coordinates.
     * Only button 0 is handled here; every other button, and a click with no hovered action, falls
     * through to super.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && hoveredWorld != null && hoveredButton != null) {
            if (hoveredButton.equals("view")) {
                viewWorld(hoveredWorld);
                return true;
            }
            if (hoveredButton.equals("rescan")) {
                rescanWorld(hoveredWorld);
                return true;
            }
            if (hoveredButton.equals("report")) {
                viewScanReport(hoveredWorld);
                return true;
            }
            if (hoveredButton.equals("update")) {
                updateWorld(hoveredWorld);
                return true;
            }
            if (hoveredButton.equals("delete")) {
                deleteWorld(hoveredWorld);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Re-scan a world (trigger backend scan)
     */
    private void rescanWorld(WorldInfo world) {
        if (loading) return;

        loading = true;
        statusMessage = "Triggering scan for " + world.getName() + "...";

        new Thread(() -> {
            try {
                // Unlike delete, a successful trigger does not reload the list, so the card's scan
                // status stays as last loaded until the next load.
                boolean success = worldManager.manualTriggerScan(world.getId());

                this.f_96541_.execute(() -> {
                    loading = false;
                    if (success) {
                        statusMessage = "§a✓ Scan triggered - refresh in a moment";
                    } else {
                        statusMessage = "§c✗ Failed to trigger scan";
                    }
                });

            } catch (Exception e) {
                this.f_96541_.execute(() -> {
                    loading = false;
                    statusMessage = "§cScan trigger failed: " + e.getMessage();
                });
            }
        }).start();
    }

    /**
     * View scan report for a world
     */
    private void viewScanReport(WorldInfo world) {
        this.f_96541_.m_91152_(new ScanReportScreen(this, world));
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        // Clearing the hover state here means a click that arrives before the next draw finds
        // nothing hovered; that next draw rebuilds the state.
        hoveredWorld = null;
        hoveredButton = null;
        super.m_94757_(mouseX, mouseY);
    }

    private boolean isMouseOverButton(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Edges are inclusive on both sides, so hit testing covers width+1 by height+1 pixels.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // delta is scaled by 20 and truncated, so 1.0 moves the list up by 20 pixels and 0.04
        // moves nothing. The result is then clamped to 0..maxScrollOffset, and true is always
        // returned without calling super.
        scrollOffset -= (int) (delta * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }

}
