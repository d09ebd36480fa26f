/*
 * Keeps the signed-in user's presence current and turns a stored last-seen timestamp into a status
 * for display. On start it sends one heartbeat through SupabaseClient.updatePresence, then one
 * every 60 seconds on a single daemon thread. One shared instance from getInstance holds the
 * running flag that start, stop and each heartbeat check, so a heartbeat that runs after stop
 * returns without sending. shutdown ends the executor for good, so start is for use only before
 * it. getOnlineStatus and the status enum are static and need no instance.
 */
package org.braretec.tunnelyrefab.presence;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

public class PresenceManager {
    private static PresenceManager instance;

    /**
     * The thread is a daemon so a pending heartbeat never keeps the JVM alive on exit; with one
     * thread, heartbeats run one at a time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Tunnely-Presence");
        thread.setDaemon(true);
        return thread;
    });

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final TunnelConfig config;
    /**
     * Handle of the periodic task: set by start, cancelled and cleared by stop.
     */
    private ScheduledFuture<?> heartbeatTask;

    // Update presence every minute (60 seconds)
    private static final int HEARTBEAT_INTERVAL_SECONDS = 60;

    private PresenceManager() {
        this.config = TunnelConfig.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    /**
     * Start sending presence heartbeats
     */
    public void start() {
        if (running.get()) {
            System.out.println("[Tunnely Presence] Already running");
            return;
        }

        // Returns without setting running, so a later start after sign-in can still go ahead.
        if (!config.isAuthenticated()) {
            System.out.println("[Tunnely Presence] Not authenticated, not starting presence updates");
            return;
        }

        // Must be set before the first sendHeartbeat, which returns at once while running is
        // false.
        running.set(true);

        // The first heartbeat is sent on the calling thread; the scheduled ones begin one interval
        // later, so sends fall at 0, 60, 120 seconds and so on.
        System.out.println("[Tunnely Presence] Starting presence heartbeats (every " + HEARTBEAT_INTERVAL_SECONDS + " seconds)");

        // Send initial heartbeat immediately
        sendHeartbeat();

        // Schedule periodic heartbeats
        heartbeatTask = scheduler.scheduleAtFixedRate(
            this::sendHeartbeat,
            HEARTBEAT_INTERVAL_SECONDS,
            HEARTBEAT_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
    }

    /**
     * Stop sending presence heartbeats
     */
    public void stop() {
        if (!running.get()) {
            return;
        }

        running.set(false);
        if (heartbeatTask != null) {
            // cancel(false) lets a heartbeat already in progress finish instead of interrupting
            // its network call; runs not yet started are dropped.
            heartbeatTask.cancel(false);
            heartbeatTask = null;
        }
        System.out.println("[Tunnely Presence] Stopping presence heartbeats");
    }

    /**
     * Send a single heartbeat to backend
     */
    private void sendHeartbeat() {
        // Skips the send once stop has cleared the flag.
        if (!running.get()) {
            return;
        }

        try {
            // A new client is built for each heartbeat. A false result and an exception are both
            // only logged, so no heartbeat throws out of the scheduled task and the schedule keeps
            // running.
            SupabaseClient client = new SupabaseClient();
            boolean success = client.updatePresence();

            if (success) {
                System.out.println("[Tunnely Presence] ✓ Heartbeat sent");
            } else {
                System.err.println("[Tunnely Presence] ✗ Failed to send heartbeat");
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Presence] Error sending heartbeat: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Check if presence manager is running
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Shutdown the presence manager
     */
    public void shutdown() {
        stop();
        // Queued work gets up to 5 seconds to finish before termination is forced, and an
        // interrupt while waiting forces it too. After this the executor rejects new schedules.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
        System.out.println("[Tunnely Presence] Shutdown complete");
    }

    /**
     * Get online status from last_seen timestamp
     * Returns: ONLINE (< 2 min), AWAY (2-5 min), OFFLINE (>= 5 min)
     */
    public static OnlineStatus getOnlineStatus(String lastSeenIso) {
        if (lastSeenIso == null || lastSeenIso.isEmpty()) {
            return OnlineStatus.OFFLINE;
        }

        try {
            // Parse ISO timestamp
            long lastSeenMillis = parseIsoTimestamp(lastSeenIso);
            long currentMillis = System.currentTimeMillis();
            // Integer division floors to whole minutes. 119 seconds gives 1 (ONLINE), 120 gives 2
            // (AWAY), 299 gives 4 (AWAY), and 300 gives 5 (OFFLINE). A timestamp in the future
            // gives a negative difference and so reports ONLINE.
            long diffMinutes = (currentMillis - lastSeenMillis) / 60000;

            if (diffMinutes < 2) {
                return OnlineStatus.ONLINE;
            } else if (diffMinutes < 5) {
                return OnlineStatus.AWAY;
            } else {
                return OnlineStatus.OFFLINE;
            }
        } catch (Exception e) {
            // Any parse failure is reported as OFFLINE instead of reaching the caller.
            System.err.println("[Tunnely Presence] Error parsing timestamp: " + e.getMessage());
            return OnlineStatus.OFFLINE;
        }
    }

    /**
     * Parse ISO 8601 timestamp to milliseconds
     */
    private static long parseIsoTimestamp(String isoTimestamp) throws Exception {
        // Replace Z with +00:00 for consistent parsing
        String cleaned = isoTimestamp.replace("Z", "+00:00");

        // The replace above changes every Z in the string, not only a trailing one. Instant.parse
        // throws for unreadable text, and getOnlineStatus catches that.
        Instant instant = Instant.parse(cleaned);
        return instant.toEpochMilli();
    }

    /**
     * Online status enum for UI display
     */
    public enum OnlineStatus {
        /**
         * Each int is a 0xRRGGBB color, and indicator is a formatting code followed by the dot.
         */
        ONLINE("§a●", "Online", 0x55FF55),    // Green dot
        AWAY("§e●", "Away", 0xFFFF55),        // Yellow dot
        OFFLINE("§7●", "Offline", 0x555555);  // Gray dot

        public final String indicator;  // Color code + dot character
        public final String label;
        public final int color;  // For UI rendering

        OnlineStatus(String indicator, String label, int color) {
            this.indicator = indicator;
            this.label = label;
            this.color = color;
        }
    }
}
