/*
 * Reads and updates the current user's rows in the world_notifications table through the shared
 * SupabaseClient, using PostgREST-style query strings. Each method turns failure into a plain
 * result (0, an empty or partial list, or false) instead of throwing.
 */
package org.braretec.tunnelyrefab.worlds;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * The signed-in user's world notifications (scan results and the like).
 */
public class NotificationManager {
    private static final Gson GSON = new Gson();

    private final SupabaseClient supabase;

    NotificationManager(SupabaseClient supabase) {
        this.supabase = supabase;
    }

    /**
     * Filter on the signed-in user's id; every query that lists or counts starts from it.
     */
    private String mine() {
        return "/rest/v1/world_notifications?user_id=eq." + TunnelConfig.getInstance().getSupabaseUserId();
    }

    public int getUnreadCount() {
        try {
            // Selects only ids and counts the rows, so a failed request looks the same as having
            // no unread notifications.
            return supabase.rows(mine() + "&is_read=eq.false&select=id").size();
        } catch (Exception e) {
            return 0;
        }
    }

    public List<WorldNotification> getAllNotifications(int limit) {
        List<WorldNotification> notifications = new ArrayList<>();
        try {
            // Newest first, at most limit rows; a failure part way through keeps the notifications
            // already parsed.
            for (JsonElement row : supabase.rows(mine() + "&select=*&order=created_at.desc&limit=" + limit)) {
                notifications.add(GSON.fromJson(row, WorldNotification.class));
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not load notifications: " + e.getMessage());
        }
        return notifications;
    }

    public boolean markAsRead(String notificationId) {
        // Filters by id alone, not by user.
        return markRead("/rest/v1/world_notifications?id=eq." + notificationId);
    }

    public boolean markAllAsRead() {
        return markRead(mine() + "&is_read=eq.false");
    }

    private boolean markRead(String path) {
        JsonObject read = new JsonObject();
        read.addProperty("is_read", true);
        try {
            // PATCH sets is_read to true on every row the filter matches; returning true means
            // only that no exception was thrown.
            supabase.call(path, "PATCH", read, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean deleteNotification(String notificationId) {
        try {
            supabase.call("/rest/v1/world_notifications?id=eq." + notificationId, "DELETE", null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
