package org.braretec.tunnelyrefab.events;

import net.minecraft.server.MinecraftServer;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

/**
 * Handles core debugging and status messages for Tunnely on server start/stop,
 * and initializes tunneling for dedicated servers.
 */
public class ServerEvents {
    
    /**
     * Handle server starting event.
     * Auto-starts tunnel for dedicated servers.
     * 
     * @param server The MinecraftServer instance
     */
    public static void onServerStarting(MinecraftServer server) {
        // Check if this is a dedicated server (not a single-player world)
        boolean isDedicatedServer = !server.m_129792_();
        
        // Only dedicated servers may auto-start; single-player worlds start the tunnel from the
        // client menu instead, so nothing is launched here for them.
        if (isDedicatedServer) {
            // Get tunnel configuration
            TunnelConfig config = TunnelConfig.getInstance();
            
            // Check if auto-start is enabled
            if (config.isAutoStartTunnel()) {
                System.out.println("[Tunnely] Dedicated server detected - auto-starting tunnel...");
                System.out.println("[Tunnely] Visibility: " + config.getSavedVisibility() + 
                                 " | Server name: " + config.getSavedServerName());
                
                // Start tunnel in background thread to avoid blocking server startup
                new Thread(() -> {
                    // Runs on the Tunnely-AutoStart thread, so server startup continues without
                    // waiting, and any failure reaches only the log and never the server startup.
                    try {
                        // Wait a moment for server to fully initialize
                        Thread.sleep(2000);
                        
                        // Start tunnel with saved configuration
                        TunnelManager manager = TunnelManager.getInstance();
                        // Visibility and name are read again after the 2000 ms wait, so they can
                        // differ from the values logged above if the config changed in between.
                        manager.initializeTunnel(
                            server, 
                            config.getSavedVisibility(), 
                            config.getSavedServerName()
                        );
                        
                    } catch (Exception e) {
                        // This also catches InterruptedException from the sleep; an interrupted
                        // wait means the tunnel is not started and nothing retries it.
                        System.err.println("[Tunnely] Failed to auto-start tunnel: " + e.getMessage());
                        e.printStackTrace();
                    }
                }, "Tunnely-AutoStart").start();
            } else {
                System.out.println("[Tunnely] Dedicated server detected. Use /tunnel start to begin tunneling.");
                System.out.println("[Tunnely] To enable auto-start, use: /tunnel autostart on");
            }
        } else {
            System.out.println("[Tunnely] Single-player world. Use the Tunnely menu (press U) to start tunneling.");
        }
    }
    
    /**
     * Handle server stopping event.
     * Cleanup tunnel resources when server shuts down.
     * 
     * @param server The MinecraftServer instance
     */
    public static void onServerStopping(MinecraftServer server) {
        System.out.println("[Tunnely] Server stopping, cleaning up tunnel...");
        
        // Exceptions are caught so a failing cleanup does not propagate into the server stop
        // sequence.
        try {
            // Clean up tunnel resources
            TunnelManager manager = TunnelManager.getInstance();
            // Called unconditionally, even when no tunnel was started or the auto-start thread is
            // still waiting, so shutdownTunnel has to cope with having nothing to close.
            manager.shutdownTunnel();
        } catch (Exception e) {
            System.err.println("[Tunnely] Error during tunnel cleanup: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
