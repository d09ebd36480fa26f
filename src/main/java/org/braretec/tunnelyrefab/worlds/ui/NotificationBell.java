package org.braretec.tunnelyrefab.worlds.ui;

import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyrefab.worlds.NotificationManager;
import org.braretec.tunnelyrefab.worlds.WorldNotification;

/**
 * Notification bell icon with badge counter
 * Shows unread notification count
 */
public class NotificationBell {
    
    /**
     * Holds a cached unread count and the most recent 20 notifications. Getters read only this
     * cache and never contact the manager.
     */
    private final NotificationManager notificationManager;
    private int unreadCount = 0;
    /**
     * Starting at 0 makes the first update() always fetch, because now minus 0 exceeds the
     * interval.
     */
    private long lastUpdateTime = 0;
    private static final long UPDATE_INTERVAL = 30000; // Update every 30 seconds
    private List<WorldNotification> cachedNotifications = new ArrayList<>();
    
    public NotificationBell(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }
    
    /**
     * Update notification count unread
     * Called periodically or when screen opens
     */
    public void update() {
        long now = System.currentTimeMillis();
        // The check is strictly greater, so calls within 30 s of the last fetch do nothing. The
        // timestamp advances even when the fetch fails, so a failure is retried only after another
        // full interval.
        if (now - lastUpdateTime > UPDATE_INTERVAL) {
            updateFromServer();
            lastUpdateTime = now;
        }
    }
    
    /**
     * Force immediate update
     */
    public void forceUpdate() {
        updateFromServer();
        lastUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * Update from server
     */
    private void updateFromServer() {
        // Errors are logged and swallowed. If the list fetch throws after the count fetch
        // succeeded, the new count sits beside the old list.
        try {
            // Get unread count
            unreadCount = notificationManager.getUnreadCount();
            
            // Get recent notifications (for preview)
            cachedNotifications = notificationManager.getAllNotifications(20);
            
        } catch (Exception e) {
            System.err.println("[NotificationBell] Failed to update: " + e.getMessage());
        }
    }
    
    /**
     * Get unread notification count
     */
    public int getUnreadCount() {
        return unreadCount;
    }
    
    /**
     * Get badge text (e.g., "9+" if more than 9)
     */
    public String getBadgeText() {
        // For example, 0 gives "", 7 gives "7", and 12 gives "9+".
        if (unreadCount == 0) {
            return "";
        }
        if (unreadCount > 9) {
            return "9+";
        }
        return String.valueOf(unreadCount);
    }
    
    /**
     * Check if bell should show badge
     */
    public boolean shouldShowBadge() {
        return unreadCount > 0;
    }
    
    /**
     * Get cached notifications for dropdown preview
     */
    public List<WorldNotification> getNotifications() {
        // This returns the cache list itself, so a caller that modifies it changes what the bell
        // holds.
        return cachedNotifications;
    }
    
    /**
     * Get unread notifications only
     */
    public List<WorldNotification> getUnreadNotifications() {
        List<WorldNotification> unread = new ArrayList<>();
        for (WorldNotification notif : cachedNotifications) {
            if (!notif.isRead()) {
                unread.add(notif);
            }
        }
        return unread;
    }
    
    /**
     * Get security notifications only
     */
    public List<WorldNotification> getSecurityNotifications() {
        List<WorldNotification> security = new ArrayList<>();
        for (WorldNotification notif : cachedNotifications) {
            if (notif.isSecurityNotification()) {
                security.add(notif);
            }
        }
        return security;
    }
    
    /**
     * Mark notification as read
     */
    public void markAsRead(String notificationId) {
        // The cache changes only when the manager reports success. The count drops only if the
        // entry was unread and never goes below 0, so repeated calls are harmless. An id outside
        // the cached 20 leaves the count unchanged until the next fetch.
        boolean success = notificationManager.markAsRead(notificationId);
        if (success) {
            // Update cached notification and count
            for (WorldNotification notif : cachedNotifications) {
                if (notif.getId().equals(notificationId)) {
                    if (!notif.isRead()) {
                        unreadCount = Math.max(0, unreadCount - 1);
                    }
                    notif.setRead(true);
                    break;
                }
            }
        }
    }
    
    /**
     * Mark all as read
     */
    public void markAllAsRead() {
        boolean success = notificationManager.markAllAsRead();
        if (success) {
            // Update all cached notifications
            for (WorldNotification notif : cachedNotifications) {
                notif.setRead(true);
            }
            unreadCount = 0;
        }
    }
    
    /**
     * Delete notification
     */
    public void deleteNotification(String notificationId) {
        boolean success = notificationManager.deleteNotification(notificationId);
        if (success) {
            // Remove from cache
            cachedNotifications.removeIf(notif -> notif.getId().equals(notificationId));
            // Update counts
            forceUpdate();
        }
    }
    
    /**
     * Check if user has any critical notifications
     */
    public boolean hasCriticalNotifications() {
        // Only unread critical notifications count; reading them clears this flag.
        for (WorldNotification notif : cachedNotifications) {
            if (notif.isCritical() && !notif.isRead()) {
                return true;
            }
        }
        return false;
    }
}
