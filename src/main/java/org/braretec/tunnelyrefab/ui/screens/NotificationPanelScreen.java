/*
 * Shows the notifications held by a NotificationBell as a scrolling list of cards, and lets them
 * be marked read one at a time or all together. The constructor converts the bell's notifications
 * into display items through NotificationPanelData. After any change, the screen opens a new
 * instance built from the same parent and bell instead of updating items in place. Each draw
 * records the card under the mouse in hoveredItem, and the click handler then uses it.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.worlds.WorldNotification;
import org.braretec.tunnelyrefab.worlds.ui.NotificationBell;
import org.braretec.tunnelyrefab.worlds.ui.NotificationPanelData;

/**
 * Panel screen showing all notifications
 */
public class NotificationPanelScreen extends Screen {
    private final Screen parent;
    private final NotificationBell notificationBell;
    /**
     * Fixed at construction and not refreshed if the bell changes while the screen is open.
     */
    private List<NotificationPanelData.NotificationItem> items;

    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    /**
     * Reset only when items is non-empty, so with an empty list it keeps its initial null.
     */
    private NotificationPanelData.NotificationItem hoveredItem = null;

    public NotificationPanelScreen(Screen parent, NotificationBell notificationBell) {
        super(Component.m_237113_("Notifications"));
        this.parent = parent;
        this.notificationBell = notificationBell;

        // Get notifications from the bell
        List<WorldNotification> notifications = notificationBell.getNotifications();
        this.items = NotificationPanelData.formatNotifications(notifications);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        int buttonY = this.f_96544_ - 30;

        // Only show "Mark All Read" if there are unread notifications
        if (notificationBell.getUnreadCount() > 0) {
            this.m_142416_(
                    Button.m_253074_(
                            Component.m_237113_("Mark All Read"),
                            button -> markAllRead()
                    )
                    .m_252987_(centerX - 105, buttonY, 100, 20)
                    .m_253136_()
            );
        }

        // Back/Close button
        this.m_142416_(
                Button.m_253074_(
                        Component.m_237113_("Close"),
                        button -> this.f_96541_.m_91152_(this.parent)
                )
                .m_252987_(centerX + 5, buttonY, 100, 20)
                .m_253136_()
        );

        // Calculate max scroll
        updateMaxScroll();
    }

    /**
     * Mark all notifications as read
     */
    private void markAllRead() {
        notificationBell.markAllAsRead();
        // Refresh the screen to update
        this.f_96541_.m_91152_(new NotificationPanelScreen(this.parent, this.notificationBell));
    }

    /**
     * Update maximum scroll based on content
     */
    private void updateMaxScroll() {
        // Example: 8 items give 560 pixels of content. With a height of 400 the visible height is
        // 280, so the maximum offset is 280.
        int contentHeight = items.size() * 70;  // 70px per item
        int visibleHeight = this.f_96544_ - 120;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Title
        String title = NotificationPanelData.getPanelHeader(notificationBell.getUnreadCount());
        graphics.m_280137_(this.f_96547_, title, this.f_96543_ / 2, 15, 0xFFFFFF);

        // Render notifications
        renderNotifications(graphics, mouseX, mouseY);

        // The scroll hint is drawn after super, so it lands on top of whatever super draws.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Helper text
        if (maxScrollOffset > 0) {
            graphics.m_280488_(
                    this.f_96547_,
                    "↕ Scroll for more",
                    this.f_96543_ / 2 - 40,
                    this.f_96544_ - 50,
                    0x888888
            );
        }
    }

    /**
     * Render notification list
     */
    private void renderNotifications(GuiGraphics graphics, int mouseX, int mouseY) {
        int startY = 40;
        int endY = this.f_96544_ - 60;
        int centerX = this.f_96543_ / 2;
        // Width is capped at 500 and shrinks on narrow screens to keep a 20-pixel margin on each
        // side.
        int contentWidth = Math.min(500, this.f_96543_ - 40);
        int contentX = centerX - contentWidth / 2;

        // Enable scissoring for scrolling area
        graphics.m_280588_(0, startY, this.f_96543_, endY);

        if (items.isEmpty()) {
            graphics.m_280137_(
                    this.f_96547_,
                    NotificationPanelData.getEmptyMessage(),
                    centerX,
                    startY + 30,
                    0x888888
            );
        } else {
            int y = startY - scrollOffset;
            hoveredItem = null;

            for (NotificationPanelData.NotificationItem item : items) {
                // Check if mouse is over this notification, inside the list's area
                boolean hovered = mouseX >= contentX && mouseX <= contentX + contentWidth
                        && mouseY >= y && mouseY <= y + 65 && mouseY >= startY && mouseY <= endY;

                if (hovered) {
                    hoveredItem = item;
                }

                // Render notification item
                renderNotificationItem(graphics, item, contentX, y, contentWidth, hovered);
                // 70 is the same pitch that updateMaxScroll uses; cards are 65 high, which leaves
                // a 5-pixel gap.
                y += 70;  // Spacing between items
            }
        }

        graphics.m_280618_();
    }

    /**
     * Render a single notification item
     */
    private void renderNotificationItem(GuiGraphics graphics, NotificationPanelData.NotificationItem item,
                                       int x, int y, int width, boolean hovered) {
        // Background
        int bgColor = item.backgroundColor;
        // A zero backgroundColor falls back to the hover-dependent defaults, so an item with its
        // own colour shows no hover change.
        if (bgColor == 0) {
            // Default colors
            bgColor = hovered ? 0x40404040 : 0x40202020;
        }
        graphics.m_280509_(x, y, x + width, y + 65, bgColor);

        // Border
        graphics.m_280509_(x, y, x + width, y + 1, 0xFF404040);

        // Icon
        graphics.m_280488_(this.f_96547_, item.icon, x + 5, y + 5, item.textColor);

        // Title
        graphics.m_280488_(this.f_96547_, item.title, x + 25, y + 5, item.textColor);

        // Unread indicator
        if (!item.isRead) {
            graphics.m_280509_(x + width - 10, y + 5, x + width - 5, y + 10, 0xFF3366FF);
        }

        // Message
        String message = item.message;
        // Characters are dropped one at a time until the text plus the ellipsis fits within
        // width-30. The length check ends the loop on an empty string, which leaves just the
        // ellipsis.
        if (this.f_96547_.m_92895_(message) > width - 30) {
            // Truncate if too long
            while (this.f_96547_.m_92895_(message + "...") > width - 30 && message.length() > 0) {
                message = message.substring(0, message.length() - 1);
            }
            message = message + "...";
        }
        graphics.m_280488_(this.f_96547_, message, x + 25, y + 20, 0xAAAAAA);

        // Time
        graphics.m_280488_(this.f_96547_, "§7" + item.time, x + 25, y + 35, 0x888888);

        // Critical indicator
        if (item.isCritical) {
            graphics.m_280488_(this.f_96547_, "§c§l!", x + width - 20, y + 5, 0xFFFF3333);
        }

        // Click to mark as read hint (if hovered)
        if (hovered) {
            graphics.m_280488_(this.f_96547_, "§7Click to mark as read", x + 5, y + 50, 0x666666);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && hoveredItem != null) {
            // Clicking an item that is already read consumes the click without rebuilding the
            // screen.
            if (!hoveredItem.isRead) {
                // Mark as read
                notificationBell.markAsRead(hoveredItem.id);

                // Refresh screen
                this.f_96541_.m_91152_(
                        new NotificationPanelScreen(this.parent, this.notificationBell)
                );
            }
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Same scaling as the list screen: delta 1.0 moves 20 pixels up, and the result is clamped
        // to 0..maxScrollOffset.
        scrollOffset -= (int) (delta * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }

}
