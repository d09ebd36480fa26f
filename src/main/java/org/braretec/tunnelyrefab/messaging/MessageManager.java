package org.braretec.tunnelyrefab.messaging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import okhttp3.Response;
import org.braretec.tunnelyrefab.ui.ToastNotificationManager;

/**
 * Manages message polling and unread count tracking
 */
public class MessageManager {
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls share one
     * instance.
     */
    private static MessageManager instance;

    /**
     * One daemon thread runs every periodic task, so polls never overlap each other and the thread
     * does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler;
    private final AtomicBoolean running;
    private final TunnelConfig config;
    private final Map<String, List<Consumer<Message>>> conversationListeners;
    private final List<Consumer<Integer>> unreadCountListeners;
    private final Map<String, String> lastSeenMessageIds; // conversationId -> last message ID
    private boolean isFirstPoll = true; // First poll only toasts the most recent unread message

    private static final int POLL_INTERVAL_SECONDS = 10;
    /**
     * 3,600,000 ms = 60 × 60 × 1000. With lastReminderTime at 0 the tip shows on the very first
     * poll. stop() does not reset it, so the hourly spacing carries across sessions.
     */
    private static final long REMINDER_INTERVAL_MS = 3600000; // 1 hour in milliseconds
    private long lastReminderTime = 0;

    // Cache friends list to reduce API calls
    private List<String> cachedFriendIds = new CopyOnWriteArrayList<>();
    private long lastFriendsRefresh = 0;
    /**
     * 30,000 ms, so with 10-second polls the list is fetched about every third poll.
     */
    private static final long FRIENDS_REFRESH_INTERVAL_MS = 30000; // Refresh friends list every 30 seconds

    // Realtime client for instant notifications (optional, falls back to polling)
    private SupabaseRealtimeClient realtimeClient;
    private boolean useRealtime = true; // Try realtime first, fall back to polling if it fails

    // Periodic tasks of the current session, cancelled when it stops
    private final List<ScheduledFuture<?>> periodicTasks = new CopyOnWriteArrayList<>();

    private MessageManager() {
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Tunnely-MessagePoller");
            t.setDaemon(true);
            return t;
        });
        this.running = new AtomicBoolean(false);
        this.config = TunnelConfig.getInstance();
        this.conversationListeners = new ConcurrentHashMap<>();
        this.unreadCountListeners = new CopyOnWriteArrayList<>();
        this.lastSeenMessageIds = new ConcurrentHashMap<>();
    }

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * Start the message polling service
     */
    public void start() {
        if (running.get()) {
            System.out.println("[Tunnely Messages] Already running");
            return;
        }

        if (!config.isAuthenticated()) {
            System.out.println("[Tunnely Messages] Not authenticated, not starting message system");
            return;
        }

        // Must be set before either mode starts: startPolling runs pollMessages at once, and
        // pollMessages returns early while running is false.
        running.set(true);

        // Try to start Realtime WebSocket for instant notifications
        if (useRealtime && tryStartRealtime()) {
            System.out.println("[Tunnely Messages] ✓ Using Realtime WebSocket (instant notifications)");
            // Still poll unread count every 30 seconds
            periodicTasks.add(scheduler.scheduleAtFixedRate(
                this::pollUnreadCount,
                30,
                30,
                TimeUnit.SECONDS
            ));
        } else {
            // Fall back to polling
            System.out.println("[Tunnely Messages] Using polling fallback (10-second intervals)");
            startPolling();
        }
    }

    /**
     * Try to start the Realtime WebSocket client
     */
    private boolean tryStartRealtime() {
        try {
            String userId = config.getSupabaseUserId();
            if (userId == null || userId.isEmpty()) {
                return false;
            }

            String supabaseUrl = config.getSupabaseUrl();
            String apiKey = config.getSupabaseAnonKey();
            String accessToken = config.getUserJwtToken();

            if (supabaseUrl == null || apiKey == null || accessToken == null) {
                System.err.println("[Tunnely Messages] Missing Supabase credentials for Realtime");
                return false;
            }

            // Create and connect Realtime client
            realtimeClient = new SupabaseRealtimeClient(
                supabaseUrl,
                apiKey,
                accessToken,
                userId,
                this::onRealtimeMessage
            );

            realtimeClient.connect();

            // Wait up to 2 seconds for connection
            for (int attempts = 0; attempts < 20 && !realtimeClient.isSubscribed(); attempts++) {
                Thread.sleep(100);
            }
            if (realtimeClient.isSubscribed()) {
                return true;
            }

            // Connection timeout - fall back to polling
            System.out.println("[Tunnely Messages] Realtime connection timeout, falling back to polling");
            // This closes the socket locally, so the client does not schedule its own reconnect
            // after the timeout.
            realtimeClient.disconnect();
            return false;

        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Realtime failed: " + e.getMessage());
            if (realtimeClient != null) {
                realtimeClient.disconnect();
            }
            return false;
        }
    }

    /**
     * Start polling mode (fallback or primary)
     */
    private void startPolling() {
        // Start polling for new messages in active conversations
        System.out.println("[Tunnely Messages] Starting polling mode (every " + POLL_INTERVAL_SECONDS + " seconds)");

        // Poll immediately on startup
        pollMessages();

        // The immediate poll above covers time zero, so the first scheduled run comes one interval
        // (10 s) later.
        periodicTasks.add(scheduler.scheduleAtFixedRate(
            this::pollMessages,
            POLL_INTERVAL_SECONDS,
            POLL_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        ));
    }

    /**
     * Stop the message polling service
     */
    public void stop() {
        if (!running.get()) {
            return;
        }

        running.set(false);
        // cancel(false) lets a poll that is already running finish. The cleared running flag makes
        // it and any later run return early.
        periodicTasks.forEach(task -> task.cancel(false));
        periodicTasks.clear();

        // Disconnect Realtime client if active
        if (realtimeClient != null) {
            realtimeClient.disconnect();
            realtimeClient = null;
        }

        // Conversation listeners are dropped, so callers must subscribe again after a restart.
        // Unread-count listeners are kept.
        conversationListeners.clear();
        lastSeenMessageIds.clear();
        cachedFriendIds.clear();
        lastFriendsRefresh = 0;
        isFirstPoll = true; // Reset for next session

        System.out.println("[Tunnely Messages] Stopped");
    }

    /**
     * Subscribe to new messages in a specific conversation
     */
    public void subscribeToConversation(String friendId, Consumer<Message> listener) {
        String userId = config.getSupabaseUserId();
        // Without a signed-in user id the subscription is silently ignored.
        if (userId == null) return;

        // pollConversation splits this id on "_" to get the two user ids back.
        String conversationId = Message.createConversationId(userId, friendId);
        conversationListeners
            .computeIfAbsent(conversationId, k -> new CopyOnWriteArrayList<>())
            .add(listener);

        System.out.println("[Tunnely Messages] Subscribed to conversation: " + conversationId);
    }

    /**
     * Unsubscribe from a conversation
     */
    public void unsubscribeFromConversation(String friendId) {
        String userId = config.getSupabaseUserId();
        if (userId == null) return;

        String conversationId = Message.createConversationId(userId, friendId);
        // Removes every listener of the conversation, not a single one. Cached friends are polled
        // whether or not anyone is subscribed. Dropping the last-seen id makes the next poll treat
        // up to 5 of the latest messages as new again.
        conversationListeners.remove(conversationId);
        lastSeenMessageIds.remove(conversationId);

        System.out.println("[Tunnely Messages] Unsubscribed from conversation: " + conversationId);
    }

    /**
     * Subscribe to unread message count updates
     */
    public void subscribeToUnreadCount(Consumer<Integer> listener) {
        unreadCountListeners.add(listener);
    }

    /**
     * Unsubscribe from unread count updates
     */
    public void unsubscribeFromUnreadCount(Consumer<Integer> listener) {
        unreadCountListeners.remove(listener);
    }

    /**
     * Poll all conversations for new messages
     */
    private void pollMessages() {
        if (!running.get()) {
            return;
        }

        try {
            SupabaseClient client = new SupabaseClient();
            String userId = config.getSupabaseUserId();

            if (userId != null) {
                // Only refresh friends list if cache is empty or expired
                long currentTime = System.currentTimeMillis();
                // An empty cache forces a refresh on every poll, so a user with no friends fetches
                // the list every 10 s. The timestamp advances even when the refresh fails, so a
                // failed fetch is retried only after 30 s, unless the cache is empty.
                if (cachedFriendIds.isEmpty() || currentTime - lastFriendsRefresh >= FRIENDS_REFRESH_INTERVAL_MS) {
                    refreshFriendsList(client, userId);
                    lastFriendsRefresh = currentTime;
                }

                // Poll each cached friend's conversation
                for (String friendId : cachedFriendIds) {
                    String conversationId = Message.createConversationId(userId, friendId);
                    pollConversation(client, conversationId);
                }
            }

            // Poll unread count (only if there are listeners)
            if (!unreadCountListeners.isEmpty()) {
                // Fetched only when someone listens; every listener gets the same value.
                int unreadCount = client.getUnreadCount();
                for (Consumer<Integer> listener : unreadCountListeners) {
                    listener.accept(unreadCount);
                }
            }

            // Periodic reminder about disabling notifications (every hour)
            long currentTime = System.currentTimeMillis();
            // Shown only in polling mode; pollUnreadCount has no such tip.
            if (currentTime - lastReminderTime >= REMINDER_INTERVAL_MS) {
                ToastNotificationManager.getInstance().showMessageNotification(
                    "Tunnely Tip",
                    "Press U to disable notifications in settings"
                );
                lastReminderTime = currentTime;
            }

            // Mark first poll as complete after startup
            if (isFirstPoll) {
                isFirstPoll = false;
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Error polling: " + e.getMessage());
        }
    }

    /**
     * Callback for real-time messages from Supabase Realtime
     */
    private void onRealtimeMessage(JsonObject messageRecord) {
        // Called on the WebSocket client's thread, not the scheduler, so conversation listeners
        // may run on either thread.
        try {
            // Parse the message
            Message msg = parseRealtimeMessage(messageRecord);
            if (msg == null) return;

            String userId = config.getSupabaseUserId();
            if (userId == null) return;

            // Check if this message is for us (we're the recipient)
            if (!msg.getRecipientId().equals(userId)) {
                return; // Not for us
            }

            System.out.println("[Tunnely Messages] New message via Realtime from: " + msg.getSenderId());

            // Notify listeners
            String conversationId = msg.getConversationId();
            List<Consumer<Message>> listeners = conversationListeners.get(conversationId);
            if (listeners != null) {
                for (Consumer<Message> listener : listeners) {
                    listener.accept(msg);
                }
            }

            // Show notification toast
            if (!msg.getSenderId().equals(userId)) {
                showMessageToast(msg, msg.getSenderId());
            }

        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Error handling realtime message: " + e.getMessage());
        }
    }

    /**
     * Parse a message from Realtime postgres_changes payload
     */
    private Message parseRealtimeMessage(JsonObject record) {
        try {
            String id = record.get("id").getAsString();
            String senderId = record.get("sender_id").getAsString();
            String recipientId = record.get("recipient_id").getAsString();
            String content = record.get("content").getAsString();
            String sentAt = record.get("sent_at").getAsString();
            // A missing read_at and a JSON null both yield null.
            String readAt = record.has("read_at") && !record.get("read_at").isJsonNull() ?
                record.get("read_at").getAsString() : null;
            String conversationId = record.get("conversation_id").getAsString();

            // Decrypt message content
            String decryptedContent = EncryptionKeyManager.decryptMessage(content);

            return new Message(id, senderId, recipientId, decryptedContent,
                    sentAt, readAt, conversationId);
        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Error parsing realtime message: " + e.getMessage());
            // A null result makes the caller drop the record without notifying anyone.
            return null;
        }
    }

    /**
     * Poll only unread count (used with Realtime)
     */
    private void pollUnreadCount() {
        if (!running.get()) {
            return;
        }

        try {
            if (!unreadCountListeners.isEmpty()) {
                SupabaseClient client = new SupabaseClient();
                int unreadCount = client.getUnreadCount();

                for (Consumer<Integer> listener : unreadCountListeners) {
                    listener.accept(unreadCount);
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Error polling unread count: " + e.getMessage());
        }
    }

    /**
     * Refresh the cached friends list
     */
    private void refreshFriendsList(SupabaseClient client, String userId) {
        try {
            System.out.println("[Tunnely Messages] Refreshing friends list cache...");

            SupabaseClient.FriendListResult friendsResult = client.getFriends();
            // On a failed fetch the previous cache is kept.
            if (friendsResult.success && friendsResult.data != null) {
                JsonArray friends = JsonParser.parseString(friendsResult.data).getAsJsonArray();

                // A row missing user_id or friend_id throws mid-loop, leaving only the friends
                // added so far.
                cachedFriendIds.clear();
                for (JsonElement friendElement : friends) {
                    JsonObject friendObj = friendElement.getAsJsonObject();
                    String friendUserId = friendObj.get("user_id").getAsString();
                    String friendFriendId = friendObj.get("friend_id").getAsString();

                    // Determine which ID is the friend (not us)
                    String friendId = friendUserId.equals(userId) ? friendFriendId : friendUserId;
                    cachedFriendIds.add(friendId);
                }

                System.out.println("[Tunnely Messages] Cached " + cachedFriendIds.size() + " friends");
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Error refreshing friends list: " + e.getMessage());
        }
    }

    /**
     * Poll a specific conversation for new messages
     */
    private void pollConversation(SupabaseClient client, String conversationId) {
        try {
            String userId = config.getSupabaseUserId();
            if (userId == null) return;

            // Extract friend ID from conversation ID
            String[] parts = conversationId.split("_");
            // Example: user "a" with conversation "a_b" gives friend "b", and so does "b_a".
            String friendId = parts[0].equals(userId) ? parts[1] : parts[0];

            // Fetch latest messages (limit to 5)
            SupabaseClient.MessagesResult result = client.getMessages(friendId, 5);
            if (result.success && result.data != null) {
                JsonArray messages = JsonParser.parseString(result.data).getAsJsonArray();

                if (messages.size() > 0) {
                    JsonObject latestMsg = messages.get(0).getAsJsonObject();
                    String latestId = latestMsg.get("id").getAsString();

                    // Check if this is a new message
                    String lastSeenId = lastSeenMessageIds.get(conversationId);
                    // With no last-seen id, on the first look at this conversation, every fetched
                    // message counts as new.
                    if (lastSeenId == null || !latestId.equals(lastSeenId)) {
                        // Collect all new messages (from newest to oldest, until we hit the last seen one)
                        List<Message> newMessages = new ArrayList<>();
                        for (JsonElement element : messages) {
                            JsonObject msgObj = element.getAsJsonObject();
                            String msgId = msgObj.get("id").getAsString();

                            // Stop when we reach the last message we've seen
                            if (msgId.equals(lastSeenId)) {
                                break;
                            }

                            // This is a new message
                            Message msg = parseMessage(msgObj);
                            // Messages that fail to parse are skipped, yet they still count as
                            // seen through latestId.
                            if (msg != null) {
                                newMessages.add(msg);
                            }
                        }

                        // Notify listeners for all new messages (oldest to newest)
                        List<Consumer<Message>> listeners = conversationListeners.get(conversationId);
                        if (listeners != null) {
                            // newMessages is newest first, so walking backwards delivers oldest to
                            // newest.
                            for (int i = newMessages.size() - 1; i >= 0; i--) {
                                Message msg = newMessages.get(i);
                                for (Consumer<Message> listener : listeners) {
                                    listener.accept(msg);
                                }
                            }
                        }

                        // On the first poll only the most recent unread message from the friend is toasted
                        if (isFirstPoll && !newMessages.isEmpty()) {
                            // First poll - only toast about the most recent unread message
                            Message mostRecentUnreadFromFriend = null;
                            // Example: fetched [m3 own, m2 unread from friend, m1 unread from
                            // friend] toasts only m2.
                            for (Message msg : newMessages) {
                                if (!msg.getSenderId().equals(userId) && !msg.isRead()) {
                                    mostRecentUnreadFromFriend = msg;
                                    break; // Stop at first (most recent) unread message
                                }
                            }

                            if (mostRecentUnreadFromFriend != null) {
                                showMessageToast(mostRecentUnreadFromFriend, friendId);
                            }
                        } else {
                            // Subsequent polls - toast about all new unread messages from friend
                            for (int i = newMessages.size() - 1; i >= 0; i--) {
                                // Later polls toast oldest first and skip the user's own and
                                // already-read messages.
                                Message msg = newMessages.get(i);
                                if (!msg.getSenderId().equals(userId) && !msg.isRead()) {
                                    showMessageToast(msg, friendId);
                                }
                            }
                        }

                        // Update last seen message
                        lastSeenMessageIds.put(conversationId, latestId);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Error polling conversation " + conversationId + ": " + e.getMessage());
        }
    }

    /**
     * Parse message from JSON
     */
    private Message parseMessage(JsonObject json) {
        try {
            String id = json.get("id").getAsString();
            String senderId = json.get("sender_id").getAsString();
            String recipientId = json.get("recipient_id").getAsString();
            String content = json.get("content").getAsString();
            String sentAt = json.get("sent_at").getAsString();
            String readAt = json.has("read_at") && !json.get("read_at").isJsonNull() ?
                json.get("read_at").getAsString() : null;
            String conversationId = json.get("conversation_id").getAsString();

            // Decrypt message content, as for realtime messages
            String decryptedContent = EncryptionKeyManager.decryptMessage(content);

            return new Message(id, senderId, recipientId, decryptedContent, sentAt, readAt, conversationId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Show toast notification for new message
     */
    private void showMessageToast(Message message, String friendId) {
        try {
            // Get friend's name for toast title
            SupabaseClient client = new SupabaseClient();

            // Fetch friend's profile to get their minecraft name
            String endpoint = "/rest/v1/user_profiles?id=eq." + friendId + "&select=minecraft_name";
            // One profile request per toast; try-with-resources closes the response. No matching
            // profile row means no toast at all.
            try (Response response = client.makeAuthenticatedRequest(endpoint, "GET", null)) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JsonArray profiles = JsonParser.parseString(responseBody).getAsJsonArray();

                    if (profiles.size() > 0) {
                        JsonObject profile = profiles.get(0).getAsJsonObject();
                        // The "Friend" fallback covers only a missing field. A JSON null name
                        // throws, and the toast is skipped.
                        String senderName = profile.has("minecraft_name") ?
                            profile.get("minecraft_name").getAsString() : "Friend";

                        // Message content was decrypted when the message was parsed
                        ToastNotificationManager.getInstance().showMessageNotification(
                            senderName,
                            message.getContent()
                        );
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Failed to show toast: " + e.getMessage());
        }
    }

    /**
     * Shutdown the message manager
     */
    public void shutdown() {
        // stop() runs first so periodic tasks are cancelled before the executor shuts down. The
        // scheduler is never recreated, so start() after shutdown cannot schedule work on this
        // singleton.
        stop();
        scheduler.shutdown();
        try {
            // Waits up to 5 seconds, then interrupts a task that is still running.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
        System.out.println("[Tunnely Messages] Shutdown complete");
    }

    public boolean isRunning() {
        return running.get();
    }
}
