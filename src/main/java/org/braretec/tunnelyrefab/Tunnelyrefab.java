package org.braretec.tunnelyrefab;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Tunnely - tunneling for Minecraft servers
 */
public final class Tunnelyrefab {
    public static final String MOD_ID = "tunnelyrefab";

    /**
     * Called during mod initialization.
     * Initializes the configuration system.
     */
    public static void init() {
        // Initialize config
        TunnelConfig.getInstance();
        // The TunnelConfig.getInstance() result above is discarded; the call is kept only for its
        // side effects.
        System.out.println("[Tunnely] Mod initialized - Version 1.0");
    }
}
