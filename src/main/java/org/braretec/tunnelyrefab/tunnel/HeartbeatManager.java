/*
 * Keeps a remote record for one server id fresh by reading two player counts from the
 * MinecraftServer and sending them through SupabaseClient on a fixed schedule, then marks that
 * record inactive when stopped. start() schedules sendHeartbeat on a private daemon thread, and
 * stop() cancels it and sends the inactive update on the calling thread. shutdown() calls stop()
 * and then drains the executor. The volatile running flag, shared between callers and the getters,
 * makes a repeated start() or stop() do nothing. start() must not follow shutdown(), because the
 * executor then rejects new tasks.
 */
package org.braretec.tunnelyrefab.tunnel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * Manages periodic heartbeat updates to Supabase.
 * Sends player count and keep-alive signal every 30 seconds.
 */
public class HeartbeatManager {
    /**
     * With the initial delay below, heartbeats go out about 5, 35 and 65 seconds after start().
     */
    private static final int HEARTBEAT_INTERVAL_SECONDS = 30;
    private static final int INITIAL_DELAY_SECONDS = 5; // Wait before first heartbeat

    private final String serverId;
    private final MinecraftServer minecraftServer;
    private final SupabaseClient supabaseClient;
    private final ScheduledExecutorService scheduler;

    private ScheduledFuture<?> heartbeatTask;
    private volatile boolean running = false;

    public HeartbeatManager(String serverId, MinecraftServer minecraftServer) {
        this.serverId = serverId;
        this.minecraftServer = minecraftServer;
        this.supabaseClient = new SupabaseClient();
        // The one daemon thread runs heartbeats one after another and never holds the JVM open at
        // exit.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Tunnely-Heartbeat");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Start sending periodic heartbeats.
     */
    public void start() {
        // A second start() while running is ignored, so repeated calls do not schedule a second
        // periodic task.
        if (running) {
            System.out.println("[Tunnely Heartbeat] Already running for server: " + serverId);
            return;
        }

        System.out.println("[Tunnely Heartbeat] Starting heartbeat for server: " + serverId);
        System.out.println("[Tunnely Heartbeat] Interval: " + HEARTBEAT_INTERVAL_SECONDS + "s");

        running = true;
        // At a fixed rate, a run longer than 30 seconds delays the next run rather than
        // overlapping it.
        heartbeatTask = scheduler.scheduleAtFixedRate(
            this::sendHeartbeat,
            INITIAL_DELAY_SECONDS,
            HEARTBEAT_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
    }

    /**
     * Stop heartbeat updates and mark server as inactive.
     */
    public void stop() {
        if (!running) {
            return;
        }

        System.out.println("[Tunnely Heartbeat] Stopping heartbeat for server: " + serverId);
        running = false;

        if (heartbeatTask != null) {
            // cancel(false) does not interrupt, so a heartbeat already in progress may still
            // finish.
            heartbeatTask.cancel(false);
            heartbeatTask = null;
        }

        // Mark server as inactive in database
        markServerInactive();
    }

    /**
     * Shutdown the executor service.
     */
    public void shutdown() {
        // stop() comes first so the inactive update is sent before the executor stops. It does
        // nothing if heartbeats were never started.
        stop();
        scheduler.shutdown();
        try {
            // Waits up to 5 seconds for a running heartbeat, then interrupts it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Send a heartbeat update to Supabase.
     */
    private void sendHeartbeat() {
        // Every exception is caught because an exception escaping a fixed-rate task would cancel
        // all later runs.
        try {
            int currentPlayers = minecraftServer.m_7416_();
            int maxPlayers = minecraftServer.m_7418_();

            System.out.println("[Tunnely Heartbeat] Sending heartbeat for server: " + serverId +
                             " (" + currentPlayers + "/" + maxPlayers + " players)");

            // A false result is only logged and not retried. The next scheduled tick is the next
            // attempt.
            boolean success = supabaseClient.updateServerHeartbeat(serverId, currentPlayers, maxPlayers);

            if (success) {
                System.out.println("[Tunnely Heartbeat] ✓ Heartbeat sent successfully");
            } else {
                System.err.println("[Tunnely Heartbeat] ✗ Failed to send heartbeat");
            }

        } catch (Exception e) {
            System.err.println("[Tunnely Heartbeat] ✗ Error sending heartbeat: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mark server as inactive in Supabase.
     */
    private void markServerInactive() {
        try {
            System.out.println("[Tunnely Heartbeat] Marking server as inactive: " + serverId);
            // Runs on the thread that called stop(), which blocks until the client returns.
            boolean success = supabaseClient.markServerInactive(serverId);

            if (success) {
                System.out.println("[Tunnely Heartbeat] ✓ Server marked as inactive");
            } else {
                System.err.println("[Tunnely Heartbeat] ✗ Failed to mark server as inactive");
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Heartbeat] ✗ Error marking server inactive: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Check if heartbeat is running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Get the server ID.
     */
    public String getServerId() {
        return serverId;
    }
}
