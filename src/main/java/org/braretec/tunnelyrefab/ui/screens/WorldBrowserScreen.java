/*
 * Shows a paged, scrollable list of community worlds fetched through WorldManager, and lets the
 * player search, open a world's details, or download a world into the saves folder. Each fetch,
 * search or download runs on a new thread and hands its result back through f_96541_.execute,
 * which writes the list, status text and loading flag. The loading flag stops a second request
 * from starting while one is still running. Card hit-testing happens while drawing:
 * renderWorldEntry records which card button is under the mouse, and the click handler acts on
 * that record rather than on the click position. Downloads first go through DownloadProtection,
 * which can block them or ask for confirmation in a WarningPopupScreen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.braretec.tunnelyrefab.worlds.ImageLoader;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.ui.DownloadProtection;
import org.braretec.tunnelyrefab.worlds.ui.WorldBadge;

/**
 * World browser screen listing community worlds with file size and downloads
 */
public class WorldBrowserScreen extends Screen {
    /**
     * Screen that the Back button returns to.
     */
    private final Screen parent;
    /**
     * A new WorldManager is created for each browser instance and used by all three background
     * tasks.
     */
    private final WorldManager worldManager;
    
    private EditBox searchBox;
    /**
     * Replaced as a whole by each completed load or search, never changed in place. A list with 20
     * entries (a full page) is what enables the Next button.
     */
    private List<WorldInfo> worlds = new ArrayList<>();
    
    /**
     * Pixels the list is scrolled down, kept between 0 and maxScrollOffset by the scroll handler.
     */
    private int scrollOffset = 0;
    /**
     * Spacing between cards: each card is drawn 80 pixels tall, leaving a 5-pixel gap.
     */
    private final int WORLD_ENTRY_HEIGHT = 85;
    private int maxScrollOffset = 0;
    
    /**
     * Zero-based page index. It turns into the offset passed to listPublicWorlds, so page 2 asks
     * for 20 worlds starting at 40.
     */
    private int currentPage = 0;
    private final int WORLDS_PER_PAGE = 20;
    
    /**
     * True while a background request is running. It is set before the thread starts and cleared
     * only inside the task handed back to f_96541_.execute.
     */
    private boolean loading = false;
    private String statusMessage = "";
    
    /**
     * Card and button found under the mouse during the last draw. They are read by the click
     * handler and cleared on mouse movement.
     */
    private WorldInfo hoveredWorld = null;
    private String hoveredButton = null; // "details" or "download"
    
    public WorldBrowserScreen(Screen parent) {
        super(Component.m_237113_("Community Worlds"));
        this.parent = parent;
        this.worldManager = new WorldManager();
    }
    
    @Override
    protected void m_7856_() {
        // The widgets below are placed relative to the current width and height, so they are built
        // again here each time this method runs.
        super.m_7856_();
        
        int centerX = this.f_96543_ / 2;
        
        // Search box at top
        searchBox = new EditBox(
            this.f_96547_,
            centerX - 150, 35,
            250, 20,
            Component.m_237113_("Search")
        );
        // Caps the search text at 100 characters.
        searchBox.m_94199_(100);
        searchBox.m_257771_(Component.m_237113_("Search worlds..."));
        this.m_142416_(searchBox);
        
        // Search button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("🔍"),
            button -> performSearch()
        )
        .m_252987_(centerX + 105, 35, 45, 20)
        .m_253136_());
        
        // Bottom navigation
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("◀ Previous"),
            button -> previousPage()
        )
        .m_252987_(centerX - 155, this.f_96544_ - 55, 75, 20)
        .m_253136_());
        
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Next ▶"),
            button -> nextPage()
        )
        .m_252987_(centerX + 80, this.f_96544_ - 55, 75, 20)
        .m_253136_());
        
        // Action buttons at bottom
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Upload World"),
            button -> this.f_96541_.m_91152_(new WorldUploadScreen(this))
        )
        .m_252987_(centerX - 155, this.f_96544_ - 30, 100, 20)
        .m_253136_());
        
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("My Worlds"),
            button -> this.f_96541_.m_91152_(new MyWorldsScreen(this))
        )
        .m_252987_(centerX - 50, this.f_96544_ - 30, 100, 20)
        .m_253136_());
        
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Back"),
            button -> this.f_96541_.m_91152_(parent)
        )
        .m_252987_(centerX + 55, this.f_96544_ - 30, 100, 20)
        .m_253136_());
        
        // Load initial worlds
        loadWorlds();
    }
    
    /**
     * Load the current page of public worlds
     */
    private void loadWorlds() {
        // Ignores the call while any request is running, including a search or download, so
        // pressing Next quickly cannot start overlapping fetches.
        if (loading) return;
        
        loading = true;
        statusMessage = "Loading worlds...";
        
        // The network call runs off the calling thread. Only the task passed to execute touches
        // the screen's fields, so drawing never sees a half-updated state.
        new Thread(() -> {
            try {
                List<WorldInfo> loadedWorlds = worldManager.listPublicWorlds(
                    WORLDS_PER_PAGE,
                    currentPage * WORLDS_PER_PAGE
                );
                
                this.f_96541_.execute(() -> {
                    this.worlds = loadedWorlds;
                    // The new list starts at the top, and its scroll limit is recomputed from its
                    // size.
                    this.scrollOffset = 0;
                    updateMaxScroll();
                    loading = false;
                    
                    if (worlds.isEmpty()) {
                        statusMessage = "No worlds found";
                    } else {
                        statusMessage = "Loaded " + worlds.size() + " worlds";
                    }
                });
                
            } catch (Exception e) {
                // On failure the previous list and page number stay as they were. Only the status
                // text changes, in red.
                this.f_96541_.execute(() -> {
                    statusMessage = "§cFailed to load worlds: " + e.getMessage();
                    loading = false;
                });
            }
        }).start();
    }
    
    /**
     * Perform search
     */
    private void performSearch() {
        // Whitespace-only input counts as empty, and an empty query reloads the current public
        // page instead of searching.
        String query = searchBox.m_94155_().trim();
        if (query.isEmpty()) {
            loadWorlds();
            return;
        }
        
        // This check comes after the empty-query branch because loadWorlds does its own loading
        // check.
        if (loading) return;
        
        loading = true;
        statusMessage = "Searching...";
        
        new Thread(() -> {
            try {
                // Search returns a single unpaged result list.
                List<WorldInfo> searchResults = worldManager.searchWorlds(query);
                
                this.f_96541_.execute(() -> {
                    this.worlds = searchResults;
                    this.scrollOffset = 0;
                    // After a search the page index goes back to 0, so Previous is disabled. Next
                    // is enabled only if 20 or more results came back.
                    this.currentPage = 0;
                    updateMaxScroll();
                    loading = false;
                    
                    if (worlds.isEmpty()) {
                        statusMessage = "§cNo worlds found for: " + query;
                    } else {
                        statusMessage = "Found " + worlds.size() + " worlds";
                    }
                });
                
            } catch (Exception e) {
                this.f_96541_.execute(() -> {
                    statusMessage = "§cSearch failed: " + e.getMessage();
                    loading = false;
                });
            }
        }).start();
    }
    
    /**
     * Download world (with protection checks)
     */
    private void downloadWorld(WorldInfo world) {
        if (loading) return;
        
        // Check download safety
        DownloadProtection.DownloadCheckResult check = DownloadProtection.checkDownloadSafety(world);
        
        if (check.isBlocked()) {
            // Block the download
            this.f_96541_.m_91152_(new WarningPopupScreen(
                this,
                this,
                check.getTitle(),
                check.getMessage(),
                0xFF5555,
                null
            ));
            return;
        }
        
        if (check.isWarning()) {
            // Show warning before download
            this.f_96541_.m_91152_(new WarningPopupScreen(
                this,
                this,
                check.getTitle(),
                check.getMessage(),
                0xFFAA00,
                () -> proceedWithDownload(world)
            ));
            return;
        }
        
        // Safe to download
        proceedWithDownload(world);
    }
    
    /**
     * Proceed with download after safety check
     */
    private void proceedWithDownload(WorldInfo world) {
        // No loading check here. Callers are downloadWorld, after its own check, or the warning
        // popup's action.
        loading = true;
        statusMessage = "Downloading " + world.getName() + "...";
        
        new Thread(() -> {
            try {
                // Download to saves folder
                WorldManager.DownloadResult result = worldManager.downloadWorld(
                    world.getId(),
                    Paths.get("saves"),
                    (percentage, currentFile) -> {
                        this.f_96541_.execute(() -> {
                            statusMessage = "Downloading... " + percentage + "%";
                        });
                    }
                );
                
                this.f_96541_.execute(() -> {
                    loading = false;
                    
                    // The outcome of the download result is shown in green with a check mark, or
                    // in red with a cross, using its own message.
                    if (result.isSuccess()) {
                        statusMessage = "§a✓ " + result.getMessage();
                    } else {
                        statusMessage = "§c✗ " + result.getMessage();
                    }
                });
                
            } catch (Exception e) {
                this.f_96541_.execute(() -> {
                    statusMessage = "§cDownload failed: " + e.getMessage();
                    loading = false;
                });
            }
        }).start();
    }
    
    /**
     * View world details screen
     */
    private void viewWorldDetails(WorldInfo world) {
        this.f_96541_.m_91152_(new WorldDetailsScreen(this, world));
    }
    
    /**
     * Navigate to previous page
     */
    private void previousPage() {
        // Previous does nothing on the first page or while a request runs.
        if (currentPage > 0 && !loading) {
            currentPage--;
            loadWorlds();
        }
    }
    
    /**
     * Navigate to next page
     */
    private void nextPage() {
        // Next is allowed only when the current page came back full. For example, 20 worlds moves
        // to the next offset, while 12 means there are no more pages.
        if (worlds.size() >= WORLDS_PER_PAGE && !loading) {
            currentPage++;
            loadWorlds();
        }
    }
    
    /**
     * Update maximum scroll offset
     */
    private void updateMaxScroll() {
        // Reserves 130 pixels for the header and footer. For example, with a height of 400 and 20
        // worlds, content is 1700 and visible is 270, so the maximum offset is 1430. With 3 worlds
        // the content fits and the maximum is 0.
        int visibleHeight = this.f_96544_ - 130;
        int contentHeight = worlds.size() * WORLD_ENTRY_HEIGHT;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Drawing order matters: background, then text and cards, then widgets from super, so
        // buttons sit above the list.
        this.m_280273_(graphics);
        
        // Title
        graphics.m_280137_(this.f_96547_, "🌍 Community Worlds", this.f_96543_ / 2, 15, 0xFFFFFF);
        
        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, 60, 0xAAAAAA);
        }
        
        // Render world list
        renderWorldList(graphics, mouseX, mouseY);
        
        // Render widgets
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        
        // Page indicator
        if (!worlds.isEmpty()) {
            // Shown one-based: currentPage 0 reads "Page 1".
            String pageInfo = "Page " + (currentPage + 1);
            graphics.m_280137_(this.f_96547_, pageInfo, this.f_96543_ / 2, this.f_96544_ - 45, 0xAAAAAA);
        }
    }
    
    /**
     * Render the scrollable world list
     */
    private void renderWorldList(GuiGraphics graphics, int mouseX, int mouseY) {
        // The list occupies the band from y 75 to height minus 60. The scissor clip below hides
        // card parts that are scrolled outside it.
        int startY = 75;
        int endY = this.f_96544_ - 60;
        int centerX = this.f_96543_ / 2;
        int entryWidth = 400;
        int entryX = centerX - entryWidth / 2;
        
        // Enable scissor test for scrolling
        graphics.m_280588_(0, startY, this.f_96543_, endY);
        
        // Which button is hovered is worked out again each frame, from what is under the mouse now
        hoveredWorld = null;
        hoveredButton = null;
        // Card i is drawn at startY + i*85 - scrollOffset. For example, with scrollOffset 100 the
        // second card sits at y 60 and is partly clipped.
        int yOffset = startY - scrollOffset;
        // Cards only count as hovered while the mouse is inside the list's area
        int listMouseY = mouseY >= startY && mouseY <= endY ? mouseY : Integer.MIN_VALUE;
        
        for (int i = 0; i < worlds.size(); i++) {
            WorldInfo world = worlds.get(i);
            int entryY = yOffset + (i * WORLD_ENTRY_HEIGHT);
            
            // Skips cards wholly above or below the band, so long lists draw only the cards that
            // can be seen.
            if (entryY + WORLD_ENTRY_HEIGHT < startY || entryY > endY) {
                continue;
            }
            
            renderWorldEntry(graphics, world, entryX, entryY, entryWidth, mouseX, listMouseY);
        }
        
        // Closes the clipping region opened above; without it the later widgets and page text
        // would be clipped to the list band.
        graphics.m_280618_();
    }
    
    /**
     * Render a single world entry with badges and layout
     */
    private void renderWorldEntry(GuiGraphics graphics, WorldInfo world, int x, int y, int width, int mouseX, int mouseY) {
        // The hover test covers the 80-pixel card body and excludes the 5-pixel gap, matching the
        // drawn background.
        boolean hovered = mouseX >= x && mouseX <= x + width && 
                         mouseY >= y && mouseY <= y + WORLD_ENTRY_HEIGHT - 5;
        
        // Background
        int bgColor = hovered ? 0x80404040 : 0x80202020;
        graphics.m_280509_(x, y, x + width, y + WORLD_ENTRY_HEIGHT - 5, bgColor);
        graphics.m_280509_(x, y, x + width, y + 1, 0xFF404040);
        graphics.m_280509_(x, y + WORLD_ENTRY_HEIGHT - 5, x + width, y + WORLD_ENTRY_HEIGHT - 4, 0xFF404040);
        
        // Thumbnail
        int thumbnailSize = 64;
        int thumbnailX = x + 5;
        int thumbnailY = y + 5;
        
        if (world.hasScreenshot()) {
            // The screenshot is loaded through ImageLoader from its URL every time the card is
            // drawn.
            ResourceLocation screenshot = ImageLoader.loadImage(world.getScreenshotUrl());
            // Resets the tint to opaque white so the thumbnail is drawn in its own colours.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.m_280163_(screenshot, thumbnailX, thumbnailY, 0.0F, 0.0F, 
                thumbnailSize, thumbnailSize, thumbnailSize, thumbnailSize);
        } else {
            graphics.m_280509_(thumbnailX, thumbnailY, thumbnailX + thumbnailSize, thumbnailY + thumbnailSize, 0xFF404040);
            graphics.m_280137_(this.f_96547_, "No", thumbnailX + thumbnailSize / 2, thumbnailY + 20, 0x888888);
            graphics.m_280137_(this.f_96547_, "Image", thumbnailX + thumbnailSize / 2, thumbnailY + 32, 0x888888);
        }
        
        // Text content
        int textX = thumbnailX + thumbnailSize + 10;
        
        // Name and badges
        String nameText = world.getName();
        // Badges are prepended in turn, so a verified, featured world reads "⭐ ✓ name".
        if (world.isVerified()) nameText = "✓ " + nameText;
        if (world.isFeatured()) nameText = "⭐ " + nameText;
        graphics.m_280488_(this.f_96547_, nameText, textX, y + 5, 0xFFFFFF);
        
        // Author and stats
        String authorLine = "§7by " + world.getAuthorUsername() + 
                          " | " + world.getFormattedRating() + 
                          " | 📥 " + world.getFormattedDownloadCount();
        graphics.m_280488_(this.f_96547_, authorLine, textX, y + 18, 0xAAAAAA);
        
        // Type and version
        String detailsLine = "§7" + world.getWorldType() + 
                           " | " + world.getMinecraftVersion() +
                           " | 💾 " + world.getFormattedFileSize();
        graphics.m_280488_(this.f_96547_, detailsLine, textX, y + 31, 0xAAAAAA);
        
        // Description
        String desc = world.getDescription();
        // Long descriptions are cut to 42 characters plus "...", so the line never exceeds 45
        // characters. A 45-character text is shown whole.
        if (desc.length() > 45) desc = desc.substring(0, 42) + "...";
        graphics.m_280488_(this.f_96547_, "§7" + desc, textX, y + 44, 0x888888);
        
        // Security badge
        WorldBadge.BadgeInfo securityBadge = WorldBadge.getSecurityBadge(world);
        // A null badge means no security label is drawn for this world.
        if (securityBadge != null) {
            int badgeX = x + width - 75;
            int badgeY = y + 5;
            int badgeWidth = 70;
            int badgeHeight = 16;
            
            graphics.m_280509_(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, securityBadge.backgroundColor);
            graphics.m_280137_(this.f_96547_, securityBadge.text, 
                badgeX + badgeWidth / 2, badgeY + 4, securityBadge.textColor);
        }
        
        // Action buttons
        int buttonY = y + 58;
        int buttonWidth = 80;
        int buttonHeight = 18;
        // Download starts 85 pixels from the card's left edge, leaving 0 pixels of gap after the
        // 80-pixel details button that starts at 5.
        int buttonSpacing = 85;
        
        // View Details Button
        boolean viewDetailsHovered = isMouseOverButton(mouseX, mouseY, 
            x + 5, buttonY, buttonWidth, buttonHeight);
        
        // Besides highlighting, the hover test records the target for the click handler; a later
        // card or button drawn under the mouse would replace it.
        if (viewDetailsHovered) {
            graphics.m_280509_(x + 5, buttonY, x + 5 + buttonWidth, buttonY + buttonHeight, 0x80FFFFFF);
            hoveredWorld = world;
            hoveredButton = "details";
        } else {
            graphics.m_280509_(x + 5, buttonY, x + 5 + buttonWidth, buttonY + buttonHeight, 0x80808080);
        }
        
        graphics.m_280137_(this.f_96547_, "View Details", 
            x + 5 + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
        
        // Download Button
        if (!loading) {
            boolean downloadHovered = isMouseOverButton(mouseX, mouseY, 
                x + buttonSpacing, buttonY, buttonWidth, buttonHeight);
            
            if (downloadHovered) {
                graphics.m_280509_(x + buttonSpacing, buttonY, x + buttonSpacing + buttonWidth, buttonY + buttonHeight, 0x8000FF00);
                hoveredWorld = world;
                hoveredButton = "download";
            } else {
                graphics.m_280509_(x + buttonSpacing, buttonY, x + buttonSpacing + buttonWidth, buttonY + buttonHeight, 0x80008000);
            }
            
            graphics.m_280137_(this.f_96547_, "⬇ Download", 
                x + buttonSpacing + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
        }
    }
    
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left button only (button 0). The target comes from the last draw, so a click acts on
        // what was highlighted. Otherwise the event goes to the widgets.
        if (button == 0 && hoveredWorld != null && hoveredButton != null) {
            if (hoveredButton.equals("details")) {
                viewWorldDetails(hoveredWorld);
                return true;
            } else if (hoveredButton.equals("download")) {
                downloadWorld(hoveredWorld);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
    
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        // Clears the stale target as soon as the mouse moves; the next draw records it again from
        // the new position.
        hoveredWorld = null;
        hoveredButton = null;
        super.m_94757_(mouseX, mouseY);
    }
    
    /**
     * Check if mouse is over a button
     */
    private boolean isMouseOverButton(int mouseX, int mouseY, int x, int y, int width, int height) {
        // The edges are inclusive, so a button 80 wide covers 81 pixel columns.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // Each scroll step moves the list by 20 pixels; a positive delta (wheel up) lowers the
        // offset. The result is then clamped, so with a maximum of 0 the list never moves.
        scrollOffset -= (int)(scrollDelta * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter in a focused search box runs the search, the same as the search button; other keys
        // go to the default handling.
        if (searchBox.m_93696_() && keyCode == 257) { // Enter
            performSearch();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public void m_7861_() {
        // Only the default close handling runs; background threads already started keep running
        // and still hand their results back afterwards.
        super.m_7861_();
    }
}
