/*
 * Lists the subfolders of a relative "saves" directory as a scrollable column of entries, lets one
 * be picked by clicking, and opens a WorldEditScreen for the existing world with that folder name.
 * m_7856_ adds the two buttons and reloads the folder list each time it runs. renderWorldList and
 * m_6375_ use the same geometry (list top 100, bottom f_96544_ - 50, width 400, entries 40 apart),
 * so a click selects the entry drawn under it. scrollOffset is kept between 0 and maxScrollOffset
 * by m_6050_. getParent lets WorldEditScreen go past this screen after a successful update.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;

/**
 * Screen for updating an existing world with a new local file
 */
public class WorldUpdateScreen extends Screen {
    private final Screen parent;
    private final WorldInfo existingWorld;
    private final WorldManager worldManager;

    // World selection list
    private List<String> localWorlds = new ArrayList<>();
    private int scrollOffset = 0;
    /**
     * Each slot is 40 units tall; the box fills the first 35, leaving a 5-unit gap.
     */
    private final int WORLD_ENTRY_HEIGHT = 40;
    private int maxScrollOffset = 0;

    // Selected world
    private String selectedWorld = null;

    // State
    private String statusMessage = "";
    private boolean updating = false;
    private int uploadProgress = 0;

    public WorldUpdateScreen(Screen parent, WorldInfo existingWorld) {
        super(Component.m_237113_("Update World"));
        this.parent = parent;
        this.existingWorld = existingWorld;
        this.worldManager = new WorldManager();
    }

    public Screen getParent() {
        return parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;

        // Update button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Update World"), (button) -> {
            updateWorld();
        }).m_252987_(centerX - 105, this.f_96544_ - 30, 100, 20).m_253136_());

        // Cancel button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), (button) -> {
            this.f_96541_.m_91152_(parent);
        }).m_252987_(centerX + 10, this.f_96544_ - 30, 100, 20).m_253136_());

        // Load local worlds
        loadLocalWorlds();
    }

    private void loadLocalWorlds() {
        try {
            // A relative path, resolved against the process's working directory.
            Path savesDir = Paths.get("saves");
            // If the directory is absent, the list keeps its earlier contents (empty at first) and
            // maxScrollOffset is not changed.
            if (Files.exists(savesDir) && Files.isDirectory(savesDir)) {
                // try-with-resources closes the directory stream, which Files.list requires.
                try (Stream<Path> folders = Files.list(savesDir)) {
                    // Only directories are kept, reduced to their last name element and sorted.
                    localWorlds = folders
                            .filter(Files::isDirectory)
                            .map(path -> path.getFileName().toString())
                            .sorted()
                            .collect(Collectors.toList());
                }

                updateMaxScroll();
            }
        } catch (IOException e) {
            // On failure the earlier list is kept and the error is shown in the status line.
            statusMessage = "§cFailed to load worlds: " + e.getMessage();
        }
    }

    private void updateWorld() {
        if (selectedWorld == null) {
            statusMessage = "§cPlease select a world first";
            return;
        }

        // Open edit screen to pre-fill metadata and confirm
        this.f_96541_.m_91152_(new WorldEditScreen(this, existingWorld, selectedWorld));
    }

    private void updateMaxScroll() {
        // Example: with f_96544_ = 300 the visible height is 120; 5 worlds need 200, so the
        // maximum scroll is 80. A short list gives 0.
        int visibleHeight = this.f_96544_ - 180;
        int contentHeight = localWorlds.size() * WORLD_ENTRY_HEIGHT;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Title
        graphics.m_280137_(this.f_96547_, "Update: " + existingWorld.getName(), this.f_96543_ / 2, 15, 0xFFFFFF);
        graphics.m_280137_(this.f_96547_, "§7Select a local world to replace the uploaded version", this.f_96543_ / 2,
                35, 0xAAAAAA);
        graphics.m_280137_(this.f_96547_, "§7This will keep ratings, comments, and download count", this.f_96543_ / 2,
                48, 0xAAAAAA);

        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, 65, 0xFFFFFF);
        }

        // Progress bar (during update)
        if (updating && uploadProgress > 0) {
            int barWidth = 300;
            int barX = this.f_96543_ / 2 - barWidth / 2;
            int barY = 80;

            // Background
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 10, 0x80202020);

            // Progress
            int progressWidth = (int) (barWidth * uploadProgress / 100.0);
            graphics.m_280509_(barX, barY, barX + progressWidth, barY + 10, 0x8000AAFF);

            // Border
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
            graphics.m_280509_(barX, barY + 9, barX + barWidth, barY + 10, 0xFF404040);
        }

        // Render world list (if not updating)
        if (!updating) {
            renderWorldList(graphics, mouseX, mouseY);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderWorldList(GuiGraphics graphics, int mouseX, int mouseY) {
        int startY = 100;
        int endY = this.f_96544_ - 50;
        int centerX = this.f_96543_ / 2;
        int entryWidth = 400;
        int entryX = centerX - entryWidth / 2;

        // Render clickable world list
        graphics.m_280588_(0, startY, this.f_96543_, endY);
        // Scrolling shifts every entry up by scrollOffset.
        int yOffset = startY - scrollOffset;

        for (int i = 0; i < localWorlds.size(); i++) {
            String worldName = localWorlds.get(i);
            int entryY = yOffset + i * WORLD_ENTRY_HEIGHT;

            // Only entries that overlap the list area are drawn; with no scroll and endY = 250,
            // entry 4 starts at 260 and is skipped.
            if (entryY + WORLD_ENTRY_HEIGHT >= startY && entryY <= endY) {
                renderWorldEntry(graphics, worldName, entryX, entryY, entryWidth, mouseX, mouseY);
            }
        }

        graphics.m_280618_();
    }

    private void renderWorldEntry(GuiGraphics graphics, String worldName, int x, int y, int width, int mouseX,
            int mouseY) {
        // Selection is matched by folder name, not by index.
        boolean isSelected = worldName.equals(selectedWorld);
        // The hover area matches the 35-unit box, not the full 40-unit slot.
        boolean hovered = mouseX >= x && mouseX <= x + width &&
                mouseY >= y && mouseY <= y + WORLD_ENTRY_HEIGHT - 5;

        // Background
        int bgColor;
        if (isSelected) {
            bgColor = 0x80005588; // Blue tint for selection
        } else if (hovered) {
            bgColor = 0x80404040;
        } else {
            bgColor = 0x80202020;
        }
        graphics.m_280509_(x, y, x + width, y + WORLD_ENTRY_HEIGHT - 5, bgColor);

        // Border
        graphics.m_280509_(x, y, x + width, y + 1, 0xFF404040);
        graphics.m_280509_(x, y + WORLD_ENTRY_HEIGHT - 5, x + width, y + WORLD_ENTRY_HEIGHT - 4, 0xFF404040);

        // Content
        String displayName = isSelected ? "§b✓ " + worldName : worldName;
        graphics.m_280488_(this.f_96547_, displayName, x + 5, y + 10, 0xFFFFFF);
        graphics.m_280488_(this.f_96547_, "§7saves/" + worldName, x + 5, y + 22, 0x888888);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && !updating) {
            int startY = 100;
            int endY = this.f_96544_ - 50;
            int centerX = this.f_96543_ / 2;
            int entryWidth = 400;
            int entryX = centerX - entryWidth / 2;

            // Only clicks inside the list column and the list area are checked against entries.
            if (mouseX >= entryX && mouseX <= entryX + entryWidth && mouseY >= startY && mouseY <= endY) {
                int yOffset = startY - scrollOffset;
                for (int i = 0; i < localWorlds.size(); i++) {
                    int entryY = yOffset + i * WORLD_ENTRY_HEIGHT;
                    // With no scroll, entry 0 covers 100..135; a click at 137 falls in the gap,
                    // matches nothing and goes to super.
                    if (mouseY >= entryY && mouseY <= entryY + WORLD_ENTRY_HEIGHT - 5) {
                        selectedWorld = localWorlds.get(i);
                        statusMessage = "§aSelected: " + selectedWorld;
                        return true;
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!updating) {
            // Scrolling subtracts delta * 20, clamped to 0..maxScrollOffset; for example,
            // scrollOffset 10 with delta 1.0 gives -10, which becomes 0. The event is reported as
            // used whenever updating is false.
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int) (delta * 20)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        // Same target as the Cancel button.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
