/*
 * Gson-filled notification row. Its type string picks an icon and flags the row as critical or
 * security-related, and its text getters never return null.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.annotations.SerializedName;

/**
 * A notification about one of the user's worlds (a world_notifications row), e.g. a scan result.
 */
public class WorldNotification {
    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    @SerializedName("is_read")
    private boolean isRead;

    @SerializedName("created_at")
    private String createdAt;

    public String getId() {
        return id != null ? id : "";
    }

    public String getIcon() {
        // The type decides the icon; a null or unlisted type gets the bell.
        if ("scan_clean".equals(type)) return "✓";
        if ("world_quarantined".equals(type)) return "⚠";
        if ("scan_failed".equals(type)) return "✗";
        return "🔔";
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    public String getShortMessage() {
        String text = getMessage();
        // Messages over 50 characters keep 47 characters plus "...", so a 60-character message
        // shows as exactly 50. Messages of 50 or fewer stay whole.
        return text.length() > 50 ? text.substring(0, 47) + "..." : text;
    }

    public String getFormattedTime() {
        WorldInfo when = new WorldInfo();
        when.setCreatedAt(createdAt);
        return when.getFormattedCreatedAt();
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        // Changes only this object; the stored row is updated through NotificationManager.
        this.isRead = read;
    }

    public boolean isCritical() {
        // Only quarantine counts as critical, while all three scan types count as security
        // notifications.
        return "world_quarantined".equals(type);
    }

    public boolean isSecurityNotification() {
        return "scan_clean".equals(type) || "scan_failed".equals(type) || "world_quarantined".equals(type);
    }
}
