/*
 * Opens the signed-in user's realtime message subscription and passes each record it receives to
 * the registered listeners. One shared instance holds the kept clients and the listener lists.
 * start reads the user id, project URL, anon key and JWT from TunnelConfig, then connects a
 * SupabaseRealtimeClient whose callback is onMessageReceived. It keeps that client only if it
 * reports a subscription after a one-second wait. stop disconnects and forgets every kept client
 * so that start can run again.
 */
package org.braretec.tunnelyrefab.realtime;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.SupabaseRealtimeClient;

/**
 * Manages Supabase Realtime subscriptions for the entire mod
 * Handles message subscriptions and listener registration
 */
public class RealtimeManager {
    private static RealtimeManager instance;
    private final TunnelConfig config;
    /**
     * Holds only clients confirmed as subscribed; stop empties it.
     */
    private final List<SupabaseRealtimeClient> activeClients;

    // Listeners
    private final List<Consumer<JsonObject>> messageListeners = new ArrayList<>();
    private final List<Consumer<JsonObject>> friendRequestListeners = new ArrayList<>();
    private final List<Consumer<JsonObject>> friendAcceptListeners = new ArrayList<>();

    /**
     * Set only from start's result and cleared by stop, so a failed start leaves it false and a
     * retry runs the full setup.
     */
    private boolean isRunning = false;

    private RealtimeManager() {
        this.config = TunnelConfig.getInstance();
        this.activeClients = new ArrayList<>();
    }

    public static synchronized RealtimeManager getInstance() {
        if (instance == null) {
            instance = new RealtimeManager();
        }
        return instance;
    }

    /**
     * Start all realtime subscriptions
     * Call this after authentication completes
     */
    public boolean start() {
        // A second call while running reports success without opening another connection.
        if (isRunning) {
            System.out.println("[Tunnely Realtime] Already running");
            return true;
        }

        if (!config.isAuthenticated()) {
            System.err.println("[Tunnely Realtime] Not authenticated");
            return false;
        }

        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            System.err.println("[Tunnely Realtime] No user ID");
            return false;
        }

        String supabaseUrl = config.getSupabaseUrl();
        String apiKey = config.getSupabaseAnonKey();
        String accessToken = config.getUserJwtToken();

        // Only null is rejected here; an empty string passes this check.
        if (supabaseUrl == null || apiKey == null || accessToken == null) {
            System.err.println("[Tunnely Realtime] Missing credentials");
            return false;
        }

        // Becomes true only when the message subscription is confirmed, and it decides both the
        // return value and isRunning.
        boolean anySuccess = false;

        // Subscribe to messages
        SupabaseRealtimeClient messagesClient = null;
        try {
            messagesClient = new SupabaseRealtimeClient(
                supabaseUrl, apiKey, accessToken, userId,
                this::onMessageReceived
            );
            messagesClient.connect();

            // Wait briefly, then verify subscription
            Thread.sleep(1000);
            // The calling thread blocks for the one-second wait above. A client not subscribed by
            // then is disconnected and dropped, so start returns false.
            if (messagesClient.isSubscribed()) {
                activeClients.add(messagesClient);
                anySuccess = true;
                System.out.println("[Tunnely Realtime] ✓ Subscribed to messages");
            } else {
                messagesClient.disconnect();
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Realtime] Failed to subscribe to messages: " + e.getMessage());
            // Any failure, including an interrupt during the wait, disconnects a partly built
            // client; messagesClient stays null if the constructor itself threw.
            if (messagesClient != null) {
                messagesClient.disconnect();
            }
        }

        isRunning = anySuccess;
        return anySuccess;
    }

    /**
     * Stop all realtime subscriptions
     */
    public void stop() {
        if (!isRunning) {
            return;
        }

        // An error from one client is logged and the loop goes on, so every client gets a
        // disconnect attempt before the list is cleared.
        for (SupabaseRealtimeClient client : activeClients) {
            try {
                client.disconnect();
            } catch (Exception e) {
                System.err.println("[Tunnely Realtime] Error disconnecting client: " + e.getMessage());
            }
        }
        activeClients.clear();

        isRunning = false;
        System.out.println("[Tunnely Realtime] Stopped");
    }

    /**
     * Add a listener for new messages
     */
    public void addMessageListener(Consumer<JsonObject> listener) {
        // Adding the same listener twice makes it receive each record twice, and
        // removeMessageListener drops one occurrence per call.
        messageListeners.add(listener);
    }

    /**
     * Remove a message listener
     */
    public void removeMessageListener(Consumer<JsonObject> listener) {
        messageListeners.remove(listener);
    }

    /**
     * Add a listener for friend requests
     */
    public void addFriendRequestListener(Consumer<JsonObject> listener) {
        friendRequestListeners.add(listener);
    }

    /**
     * Add a listener for friend accepts
     */
    public void addFriendAcceptListener(Consumer<JsonObject> listener) {
        friendAcceptListeners.add(listener);
    }

    /**
     * Called when a message event is received
     */
    private void onMessageReceived(JsonObject record) {
        // Listeners run in registration order on whatever thread the client calls back on; an
        // exception in one is logged and does not stop the rest.
        for (Consumer<JsonObject> listener : messageListeners) {
            try {
                listener.accept(record);
            } catch (Exception e) {
                System.err.println("[Tunnely Realtime] Error in message listener: " + e.getMessage());
            }
        }
    }

    public boolean isRunning() {
        // Both the flag and at least one kept client are needed.
        return isRunning && !activeClients.isEmpty();
    }

    public int getActiveSubscriptionCount() {
        return activeClients.size();
    }
}
