package org.braretec.tunnelyrefab.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Utility class for safely disconnecting from the current world/server.
 */
public class SafeDisconnect {

    /**
     * Check if currently in a world or connected to a server
     *
     * @return true if player is in a world or connected to server
     */
    public static boolean isInWorldOrServer() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Either field being non-null on its own counts as connected.
        return minecraft.f_91073_ != null || minecraft.f_91074_ != null;
    }

    /**
     * Check if currently connected to a multiplayer server
     *
     * @return true if connected to a server (not singleplayer)
     */
    public static boolean isInMultiplayer() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.m_91089_() != null;
    }

    /**
     * Check if currently in a singleplayer world
     *
     * @return true if in singleplayer world
     */
    public static boolean isInSingleplayer() {
        Minecraft minecraft = Minecraft.m_91087_();
        // All three conditions are required, so this is not simply the inverse of isInMultiplayer.
        return minecraft.f_91073_ != null
                && minecraft.m_91089_() == null
                && minecraft.m_91091_();
    }

    /**
     * Disconnect from current world/server before connecting to a new server.
     *
     * @param returnScreen currently unused; the title screen is always shown
     * @return true if disconnect was initiated, false if already disconnected
     */
    public static boolean disconnect(Screen returnScreen) {
        Minecraft minecraft = Minecraft.m_91087_();

        // Check if actually connected
        if (!isInWorldOrServer()) {
            System.out.println("[Tunnely SafeDisconnect] Not in world or server, no disconnect needed");
            return false;
        }

        System.out.println("[Tunnely SafeDisconnect] Disconnecting from current world/server...");

        // Handle different disconnect scenarios
        if (isInSingleplayer()) {
            // Singleplayer world
            System.out.println("[Tunnely SafeDisconnect] In singleplayer world - saving and exiting");

            // Leave the world and return to title
            minecraft.f_91073_.m_7462_();
            // Singleplayer is tested before multiplayer; both branches run the same teardown and
            // always show a new TitleScreen, whatever returnScreen is.
            minecraft.m_91320_(new TitleScreen());
        } else if (isInMultiplayer()) {
            // Multiplayer: Disconnect from server
            System.out.println("[Tunnely SafeDisconnect] In multiplayer server - disconnecting");

            // Disconnect from server and return to title
            minecraft.f_91073_.m_7462_();
            minecraft.m_91320_(new TitleScreen());
        } else {
            // Edge case: In world but no connection info
            System.out.println("[Tunnely SafeDisconnect] Unknown state - clearing level");
            // f_91073_ may be null here, because the world check also passes on f_91074_ alone, so
            // only the screen is changed.
            minecraft.m_91320_(new TitleScreen());
        }

        return true;
    }

    /**
     * Disconnect and then execute a callback
     * Useful for connecting to a new server immediately after disconnecting.
     *
     * After disconnecting, this method waits briefly before executing
     * the callback on the client thread.
     *
     * @param callback Runnable to execute after disconnect completes
     */
    public static void disconnectAndThen(Runnable callback) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (!isInWorldOrServer()) {
            // Not connected, run callback immediately
            System.out.println("[Tunnely SafeDisconnect] Not in world, running callback immediately");
            // When not connected, the callback runs synchronously on the caller's thread.
            callback.run();
            return;
        }

        System.out.println("[Tunnely SafeDisconnect] Disconnecting, will run callback after disconnect");

        // Disconnect first
        boolean disconnected = disconnect(null);

        if (disconnected) {
            // Schedule callback to run after disconnect completes.
            // Wait 500ms for mod state cleanup.
            new Thread(() -> {
                try {
                    // A fixed 500 ms delay, not a wait on any completion signal; after it, the
                    // callback is queued onto the client thread through execute.
                    Thread.sleep(500);
                    // Execute callback on client thread
                    minecraft.execute(callback);
                    System.out.println("[Tunnely SafeDisconnect] Callback executed after disconnect");
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, the callback is never run.
                    System.err.println("[Tunnely SafeDisconnect] Error waiting for disconnect: " + e.getMessage());
                    e.printStackTrace();
                }
            }, "Tunnely-SafeDisconnect").start();
        } else {
            // Shouldn't happen, but run callback anyway
            callback.run();
        }
    }

    /**
     * Get a human-readable description of current connection state
     *
     * @return String describing current state (for debugging)
     */
    public static String getConnectionStateDescription() {
        // Singleplayer is checked first because isInWorldOrServer is also true in that state.
        if (isInSingleplayer()) {
            return "singleplayer world";
        } else if (isInMultiplayer()) {
            return "multiplayer server";
        } else if (isInWorldOrServer()) {
            return "world";
        } else {
            return "none";
        }
    }
}
