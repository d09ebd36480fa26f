/*
 * Shows a scrollable security report for one WorldInfo, built once into a ScanReportData, with a
 * Close button back to the parent screen and, for quarantined worlds, a Delete button that asks
 * for confirmation first. The setup override adds the buttons and computes maxScrollOffset from
 * fixed heights that must match the ones the render pass adds to y, so the two must change
 * together. Rendering draws the world header, threat and status lines, then each section's items
 * wrapped by wrapText, all shifted up by scrollOffset, which the scroll handler keeps within
 * 0..maxScrollOffset. Deletion runs on a worker thread, and its screen changes are queued back
 * through f_96541_.execute.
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
import org.braretec.tunnelyrefab.worlds.ui.ScanReportData;

/**
 * Screen that displays the detailed security scan report
 */
public class ScanReportScreen extends Screen {
    /**
     * Screen shown again when Close is pressed or when deletion succeeds.
     */
    private final Screen parent;
    private final WorldInfo world;
    private final WorldManager worldManager;
    /**
     * Built once in the constructor. Its section list is walked both by calculateContentHeight and
     * by renderContent, so both see the same items.
     */
    private final ScanReportData reportData;

    /**
     * Pixels the content is shifted upward; m_6050_ clamps it to between 0 and maxScrollOffset.
     */
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    /**
     * Set only when deletion fails; an empty string hides the red line under the title.
     */
    private String statusMessage = "";

    public ScanReportScreen(Screen parent, WorldInfo world) {
        super(Component.m_237113_("Security Scan Report"));
        this.parent = parent;
        this.world = world;
        // Only deleteWorld uses this manager.
        this.worldManager = new WorldManager();
        this.reportData = new ScanReportData(world);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        int buttonY = this.f_96544_ - 30;

        // Close button
        this.m_142416_(Button.m_253074_(
                Component.m_237113_("Close"),
                button -> this.f_96541_.m_91152_(parent)
        ).m_252987_(centerX - 105, buttonY, 100, 20).m_253136_());

        // Delete button (only for quarantined worlds)
        if (reportData.isQuarantined()) {
            // Close spans centerX-105 to centerX-5 and Delete spans centerX+5 to centerX+105, so
            // the pair sits centered with a 10-pixel gap.
            this.m_142416_(Button.m_253074_(
                    Component.m_237113_("Delete World"),
                    button -> confirmDelete()
            ).m_252987_(centerX + 5, buttonY, 100, 20).m_253136_());
        }

        // Calculate max scroll
        updateMaxScroll();
    }

    /**
     * Nothing is deleted here; the popup gets deleteWorld as its callback, and this screen is
     * passed in both of its screen arguments.
     */
    private void confirmDelete() {
        this.f_96541_.m_91152_(new WarningPopupScreen(
                this,
                this,
                "Delete Quarantined World?",
                "Are you sure you want to delete \"" + world.getName() + "\"?\n" +
                        "This world failed security scanning and cannot be recovered.",
                0xFF0000,
                () -> deleteWorld()
        ));
    }

    private void deleteWorld() {
        // Deletion runs off the calling thread, so each screen change inside it is queued through
        // f_96541_.execute rather than done on the worker.
        new Thread(() -> {
            try {
                worldManager.deleteWorld(world.getId());
                this.f_96541_.execute(() -> this.f_96541_.m_91152_(parent));
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to delete world: " + e.getMessage());
                this.f_96541_.execute(() -> {
                    // After a failure this screen is set again so the message drawn under the
                    // title is visible, whichever screen was open when the callback ran.
                    statusMessage = "§cFailed to delete world: " + e.getMessage();
                    this.f_96541_.m_91152_(this);
                });
            }
        }).start();
    }

    private void updateMaxScroll() {
        // Calculate total content height
        int contentHeight = calculateContentHeight();
        // Example: a content height of 400 with f_96544_ at 240 gives a visible height of 120 and
        // a maxScrollOffset of 280; content shorter than the visible height gives 0 and hides the
        // scroll hint.
        int visibleHeight = this.f_96544_ - 120; // Account for header and footer
        this.maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }

    private int calculateContentHeight() {
        // 90 equals the render steps before the sections: 15 + 20 + 15 + 25 + 15.
        int height = 90; // World info, threat level, status and separator, as rendered
        // Same width rule as renderContent. With f_96543_ at 300 this gives 260, and items wrap at
        // 240.
        int contentWidth = Math.min(500, this.f_96543_ - 40);

        for (ScanReportData.ScanReportSection section : reportData.getAllSections()) {
            height += 18; // Section header
            for (ScanReportData.ScanReportItem item : section.items) {
                // Uses the same wrap width and the same 12 pixels per line as the render loop, so
                // the measured height follows the drawn one.
                height += wrapText(item.text, contentWidth - 20).size() * 12; // Wrapped item lines
            }
            height += 10; // Spacing
        }

        return height;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The background is drawn first, then the title and content; super.m_88315_ comes after
        // the content so the buttons are drawn on top of it.
        this.m_280273_(graphics);

        // Title
        graphics.m_280137_(this.f_96547_, "\ud83d\udd12 Security Scan Report", this.f_96543_ / 2, 15, 0xFFFFFF);
        // Drawn at y 27, between the title at 15 and the top of the content band at 40.
        if (!statusMessage.isEmpty()) {
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, 27, 0xFF5555);
        }

        // Render content with scrolling
        renderContent(graphics, mouseX, mouseY);

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);

        // Scroll indicator if needed
        if (maxScrollOffset > 0) {
            // Shown whenever any scrolling is possible, whatever the current offset.
            graphics.m_280488_(this.f_96547_, "\u2195 Scroll for more", this.f_96543_ / 2 - 40, this.f_96544_ - 50, 0x888888);
        }
    }

    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        // Content is clipped to the band from y 40 to f_96544_-60; the m_280618_ call at the end
        // closes this clip and must stay paired with it.
        int startY = 40;
        int endY = this.f_96544_ - 60;
        int centerX = this.f_96543_ / 2;
        int contentWidth = Math.min(500, this.f_96543_ - 40);
        int contentX = centerX - contentWidth / 2;

        // Enable scissoring for content area
        graphics.m_280588_(0, startY, this.f_96543_, endY);

        // Rows pushed above startY by scrolling fall outside the clip and are not shown.
        int y = startY - scrollOffset;

        // World info
        graphics.m_280488_(this.f_96547_, "\u00a7lWorld: \u00a7r" + reportData.getWorldName(), contentX, y, 0xFFFFFF);
        y += 15;
        graphics.m_280488_(this.f_96547_, "\u00a77Author: " + reportData.getAuthor(), contentX, y, 0xAAAAAA);
        y += 20;

        // Threat level with color
        String threatText = "Threat Level: " + reportData.getThreatLevel();
        graphics.m_280488_(this.f_96547_, threatText, contentX, y, reportData.getThreatColor());
        y += 15;

        // Status
        String statusText = "Status: " + reportData.getStatus();
        graphics.m_280488_(this.f_96547_, statusText, contentX, y, reportData.getStatusColor());
        y += 25;

        // Separator line
        graphics.m_280509_(contentX, y, contentX + contentWidth, y + 1, 0xFF404040);
        y += 15;

        // Without details, one gray line replaces every section.
        if (!reportData.hasDetails()) {
            graphics.m_280488_(this.f_96547_, "\u00a77No scan details available", contentX, y, 0x888888);
        } else {
            // Render each section
            for (ScanReportData.ScanReportSection section : reportData.getAllSections()) {
                // Section header
                graphics.m_280488_(this.f_96547_, section.title, contentX, y, section.titleColor);
                y += 18;

                // Section items with word wrapping
                for (ScanReportData.ScanReportItem item : section.items) {
                    List<String> lines = wrapText(item.text, contentWidth - 20);
                    for (String line : lines) {
                        // Each wrapped line gets its own bullet prefix and the item's color,
                        // indented 5 pixels past contentX.
                        graphics.m_280488_(this.f_96547_, "  \u2022 " + line, contentX + 5, y, item.color);
                        y += 12;
                    }
                }

                y += 10; // Spacing between sections
            }
        }

        // Ends the clip, so the buttons and scroll hint drawn later in m_88315_ are not limited to
        // the content band.
        graphics.m_280618_();
    }

    /**
     * Wrap text to fit within a specified width
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Splitting on single spaces turns double spaces into empty words. Empty text yields one
        // empty word that adds nothing, so the list comes back empty and the item takes zero
        // height.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // Greedy fill: the line as it would be with this word added is measured with m_92895_
            // before committing. Example, at maxWidth 100 with words 40 pixels wide and a 4-pixel
            // space: "aa bb" measures 84 and fits, "aa bb cc" measures 128 and does not, so "aa
            // bb" is flushed and "cc" starts the next line.
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (this.f_96547_.m_92895_(testLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                // The new line starts with the overflowing word unmeasured; if it is too wide
                // alone, the next word's test flushes it as a line of its own.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    // Word itself is too long, just add it anyway
                    lines.add(word);
                }
            }
        }

        // Flushes the last partial line, which the loop never adds.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // A positive delta lowers the offset by 20 pixels per unit; a delta of -1 adds 20. The int
        // cast truncates, so a delta of 0.04 moves nothing.
        scrollOffset -= (int) (scrollDelta * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        // Returns true on every call, even when clamping leaves the offset unchanged.
        return true;
    }
}
