/*
 * Keeps a WebSocket open to the realtime endpoint, joins one channel limited to a single
 * recipient, and passes each inserted row to the callback given at construction. After connect,
 * onOpen sends the join frame and starts a 30-second heartbeat; onMessage then routes frames by
 * their event name. A join reply with status ok sets the subscribed flag, which every close clears
 * along with stopping the heartbeat. A close started by the server schedules a reconnect, at most
 * five in a row, and a successful open resets that count. disconnect stops the heartbeat and
 * closes the socket locally, so no reconnect follows.
 */
package org.braretec.tunnelyrefab.messaging;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Supabase Realtime WebSocket client using Phoenix Channels protocol
 * Listens to postgres_changes for instant message notifications
 */
public class SupabaseRealtimeClient extends WebSocketClient {
    private final TunnelConfig config;
    private final Consumer<JsonObject> messageCallback;
    private final String accessToken;
    private ScheduledExecutorService heartbeatScheduler;
    /**
     * Incremented before each outgoing frame, so the first join carries ref "1". Join and
     * heartbeat frames share this counter, and replies are matched by topic rather than by ref.
     */
    private long messageRef = 0;
    private String channelTopic;
    /**
     * Set only by an ok reply to the join and cleared on every close, so it is false until the
     * server acknowledges the channel.
     */
    private boolean isSubscribed = false;

    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    private static final long RECONNECT_DELAY_MS = 5000;
    /**
     * Counts reconnects scheduled since the last successful open, because onOpen sets it back to
     * zero.
     */
    private int reconnectAttempts = 0;

    public SupabaseRealtimeClient(String supabaseUrl, String apiKey, String accessToken,
                                  String userId, Consumer<JsonObject> messageCallback) {
        super(buildWebSocketUri(supabaseUrl, apiKey, accessToken));
        this.config = TunnelConfig.getInstance();
        this.messageCallback = messageCallback;
        this.accessToken = accessToken;
        // Embeds the user id after "recipient_id=eq.". handlePhxReply compares reply topics
        // against this exact string, so the join reply must echo it unchanged.
        this.channelTopic = "realtime:public:messages:recipient_id=eq." + userId;
        this.heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Tunnely-RealtimeHeartbeat");
            t.setDaemon(true);
            return t;
        });
    }

    private static URI buildWebSocketUri(String supabaseUrl, String apiKey, String accessToken) {
        try {
            // Convert https:// to wss:// for WebSocket
            String wsUrl = supabaseUrl.replace("https://", "wss://").replace("http://", "ws://");
            // Supabase realtime endpoint: /realtime/v1/websocket
            String uri = wsUrl + "/realtime/v1/websocket?apikey=" + apiKey + "&vsn=1.0.0";
            return new URI(uri);
        } catch (Exception e) {
            throw new RuntimeException("Failed to build Realtime WebSocket URI", e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        System.out.println("[Tunnely Realtime] ✓ WebSocket connected");
        // Reset here so a connection that drops again after a good reconnect gets the full five
        // attempts.
        reconnectAttempts = 0;

        // Subscribe to messages channel
        subscribeToMessages();

        // A previous close shuts the heartbeat scheduler down, so recreate it on reconnect
        if (heartbeatScheduler.isShutdown()) {
            heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Tunnely-RealtimeHeartbeat");
                t.setDaemon(true);
                return t;
            });
        }

        // Start heartbeat
        heartbeatScheduler.scheduleAtFixedRate(this::sendHeartbeat, 30, 30, TimeUnit.SECONDS);
    }

    @Override
    public void onMessage(String message) {
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();

            // A frame without an event yields "", which falls to the default branch and is only
            // logged.
            String event = json.has("event") ? json.get("event").getAsString() : "";

            switch (event) {
                case "phx_reply":
                    handlePhxReply(json);
                    break;
                case "postgres_changes":
                    handlePostgresChange(json);
                    break;
                case "system":
                    System.out.println("[Tunnely Realtime] System: " + json);
                    break;
                default:
                    System.out.println("[Tunnely Realtime] Unknown event: " + event);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Realtime] Error parsing message: " + e.getMessage());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("[Tunnely Realtime] ✗ WebSocket closed: " + reason + " (code: " + code + ")");
        isSubscribed = false;
        // A shut-down executor cannot take new tasks, so onOpen builds a fresh one before it
        // schedules the heartbeat again.
        heartbeatScheduler.shutdownNow();

        // Attempt reconnect
        if (remote && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            // Only server-initiated closes retry; the local close in disconnect reports remote as
            // false.
            scheduleReconnect();
        }
    }

    @Override
    public void onError(Exception ex) {
        System.err.println("[Tunnely Realtime] WebSocket error: " + ex.getMessage());
    }

    private void subscribeToMessages() {
        JsonObject subscribeMsg = new JsonObject();
        subscribeMsg.addProperty("topic", channelTopic);
        subscribeMsg.addProperty("event", "phx_join");
        // The user's token, so the rows the user may read are delivered
        JsonObject payload = new JsonObject();
        payload.addProperty("access_token", accessToken);
        subscribeMsg.add("payload", payload);
        // The join carries the user's own token rather than the API key from the URI.
        subscribeMsg.addProperty("ref", String.valueOf(++messageRef));

        send(subscribeMsg.toString());
        System.out.println("[Tunnely Realtime] Subscribing to: " + channelTopic);
    }

    private void sendHeartbeat() {
        // While the socket is closed the frame is skipped, but the task stays scheduled until the
        // executor is shut down.
        if (isOpen()) {
            JsonObject heartbeat = new JsonObject();
            heartbeat.addProperty("topic", "phoenix");
            heartbeat.addProperty("event", "heartbeat");
            heartbeat.add("payload", new JsonObject());
            heartbeat.addProperty("ref", String.valueOf(++messageRef));

            send(heartbeat.toString());
        }
    }

    private void handlePhxReply(JsonObject json) {
        // Only the reply to the channel join tells whether we are subscribed (not a heartbeat's)
        if (json.has("payload") && json.has("topic") && channelTopic.equals(json.get("topic").getAsString())) {
            JsonObject payload = json.getAsJsonObject("payload");
            String status = payload.has("status") ? payload.get("status").getAsString() : "";

            // Any other status, including a missing one, is only logged and leaves the flag as it
            // was.
            if ("ok".equals(status)) {
                isSubscribed = true;
                System.out.println("[Tunnely Realtime] ✓ Subscribed to messages channel");
            } else {
                System.err.println("[Tunnely Realtime] Subscription failed: " + payload);
            }
        }
    }

    private void handlePostgresChange(JsonObject json) {
        try {
            if (!json.has("payload")) return;

            JsonObject payload = json.getAsJsonObject("payload");
            if (!payload.has("data")) return;

            JsonObject data = payload.getAsJsonObject("data");
            String type = data.has("type") ? data.get("type").getAsString() : "";

            // UPDATE and DELETE changes are ignored, and the callback receives the bare record
            // object, not the surrounding payload.
            if ("INSERT".equals(type) && data.has("record")) {
                JsonObject record = data.getAsJsonObject("record");
                System.out.println("[Tunnely Realtime] 💬 New message received!");
                messageCallback.accept(record);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Realtime] Error handling postgres change: " + e.getMessage());
        }
    }

    private void scheduleReconnect() {
        reconnectAttempts++;
        System.out.println("[Tunnely Realtime] Reconnecting in " + (RECONNECT_DELAY_MS / 1000) +
                         " seconds... (attempt " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + ")");

        // Each attempt runs on its own thread, so the five-second wait never blocks the socket's
        // callback thread. After reconnect succeeds, onOpen joins the channel again.
        new Thread(() -> {
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
                reconnect();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Tunnely-RealtimeReconnect").start();
    }

    public boolean isSubscribed() {
        // Both conditions are needed: the flag alone could lag behind a dropped socket until
        // onClose runs.
        return isOpen() && isSubscribed;
    }

    public void disconnect() {
        // The heartbeat is stopped before the close so no frame is sent on a closing socket.
        heartbeatScheduler.shutdownNow();
        close();
    }
}
