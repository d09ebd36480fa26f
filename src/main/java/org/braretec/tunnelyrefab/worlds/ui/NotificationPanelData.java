/*
 * Turns WorldNotification objects into flat display records with precomputed ARGB colours,
 * optionally sorted into critical, security and other buckets. It also builds the panel's header
 * and empty-state text. formatNotification does all per-item conversion; formatNotifications and
 * groupNotifications both call it once per notification, so they share its colour rules. Nothing
 * is cached: each call builds new items from the notifications' current getter values.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyrefab.worlds.WorldNotification;

/**
 * Notification panel rendering helper
 * Groups and formats notifications for display
 */
public class NotificationPanelData {
    
    /**
     * Notification item with display properties
     */
    public static class NotificationItem {
        /**
         * Public mutable holder filled once by formatNotification. It keeps the getter results
         * from the moment of formatting, so later read-state changes on the source notification
         * are not reflected until it is formatted again.
         */
        public String id;
        public String icon;
        public String title;
        public String message;
        public String fullMessage;
        public String time;
        public boolean isRead;
        public boolean isCritical;
        public boolean isSecurity;
        public int backgroundColor;
        public int textColor;
    }
    
    /**
     * Group notifications by type
     */
    public static class NotificationGroups {
        /**
         * Lists are created with the object, so they are never null and the has-methods work on a
         * fresh instance. groupNotifications places each item in exactly one of them.
         */
        public List<NotificationItem> critical = new ArrayList<>();
        public List<NotificationItem> security = new ArrayList<>();
        public List<NotificationItem> other = new ArrayList<>();
        
        public boolean hasCritical() {
            return !critical.isEmpty();
        }
        
        public boolean hasSecurity() {
            return !security.isEmpty();
        }
        
        public boolean hasOther() {
            return !other.isEmpty();
        }
        
        /**
         * Because grouping neither drops nor duplicates items, this equals the number of
         * notifications passed to groupNotifications.
         */
        public int getTotalCount() {
            return critical.size() + security.size() + other.size();
        }
    }
    
    /**
     * Convert notification to display item
     */
    public static NotificationItem formatNotification(WorldNotification notification) {
        // Getters are called directly on the argument, so a null notification throws
        // NullPointerException.
        NotificationItem item = new NotificationItem();
        item.id = notification.getId();
        item.icon = notification.getIcon();
        item.title = notification.getTitle();
        item.message = notification.getShortMessage();
        item.fullMessage = notification.getMessage();
        item.time = notification.getFormattedTime();
        item.isRead = notification.isRead();
        item.isCritical = notification.isCritical();
        item.isSecurity = notification.isSecurityNotification();
        
        // Background color based on priority and read status
        if (item.isCritical) {
            // Critical takes precedence over unread, so an unread critical notification shows only
            // the red tint. The 0x40 alpha byte makes these tints a partial overlay, while
            // 0x00000000 leaves the background fully transparent.
            item.backgroundColor = 0x40660000;  // Red tint
        } else if (!item.isRead) {
            item.backgroundColor = 0x40003366;  // Blue tint for unread
        } else {
            item.backgroundColor = 0x00000000;  // Transparent
        }
        
        // Text color
        if (item.isCritical) {
            // Same precedence as groupNotifications: critical first, then security, then
            // everything else.
            item.textColor = ScanStatusColors.RED;
        } else if (item.isSecurity) {
            item.textColor = ScanStatusColors.ORANGE;
        } else {
            item.textColor = ScanStatusColors.WHITE;
        }
        
        return item;
    }
    
    /**
     * Format list of notifications
     */
    public static List<NotificationItem> formatNotifications(List<WorldNotification> notifications) {
        // Keeps input order with one item per notification; an empty list yields an empty list.
        List<NotificationItem> items = new ArrayList<>();
        for (WorldNotification notif : notifications) {
            items.add(formatNotification(notif));
        }
        return items;
    }
    
    /**
     * Group notifications by type
     */
    public static NotificationGroups groupNotifications(List<WorldNotification> notifications) {
        NotificationGroups groups = new NotificationGroups();
        
        for (WorldNotification notif : notifications) {
            NotificationItem item = formatNotification(notif);
            
            // Critical is tested first, so a notification that is both critical and security goes
            // only into the critical list.
            if (notif.isCritical()) {
                groups.critical.add(item);
            } else if (notif.isSecurityNotification()) {
                groups.security.add(item);
            } else {
                groups.other.add(item);
            }
        }
        
        return groups;
    }
    
    /**
     * Generate panel header text
     */
    public static String getPanelHeader(int unreadCount) {
        // Example: 0 gives "Notifications", 1 uses the singular wording, and 3 gives
        // "Notifications (3 unread)". A negative count falls to the last branch.
        if (unreadCount == 0) {
            return "Notifications";
        } else if (unreadCount == 1) {
            return "Notifications (1 unread)";
        } else {
            return "Notifications (" + unreadCount + " unread)";
        }
    }
    
    /**
     * Generate empty state message
     */
    public static String getEmptyMessage() {
        return "No notifications";
    }
}
