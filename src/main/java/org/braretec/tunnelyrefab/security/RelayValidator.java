/*
 * Reads the relay URL from TunnelConfig and returns a status holding a trusted flag and a
 * user-facing message.
 */
package org.braretec.tunnelyrefab.security;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Checks whether the configured relay is the official one and encrypted.
 */
public class RelayValidator {
    /**
     * Compared with equals, so any difference in case or scheme, or a trailing slash, marks the
     * relay as not official. TunnelConfig's default relayServerUrl is this same string.
     */
    private static final String OFFICIAL_RELAY_URL = "wss://relay.example";

    public static class RelaySecurityStatus {
        private final boolean trusted;
        public final String message;

        public RelaySecurityStatus(boolean trusted, String message) {
            this.trusted = trusted;
            this.message = message;
        }

        public boolean isTrusted() {
            return trusted;
        }
    }

    public static RelaySecurityStatus validateRelayConfig() {
        String url = TunnelConfig.getInstance().getRelayServerUrl();
        if (url == null || url.isEmpty()) {
            return new RelaySecurityStatus(false, "No relay server is configured.");
        }
        if (url.startsWith("ws://")) {
            return new RelaySecurityStatus(false, "This relay connection is unencrypted (ws://).");
        }
        if (!url.equals(OFFICIAL_RELAY_URL)) {
            return new RelaySecurityStatus(false, "This is not an official Tunnely relay server.");
        }
        return new RelaySecurityStatus(true, "Official Tunnely relay");
    }
}
