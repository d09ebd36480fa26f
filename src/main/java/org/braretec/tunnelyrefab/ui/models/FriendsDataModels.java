/*
 * Groups three immutable holders for the friends UI: a friend with an online status, a pending
 * request marked incoming or outgoing, and a joinable server with compatibility details. Each has
 * only final public fields set directly from its constructor, with no checks.
 */
package org.braretec.tunnelyrefab.ui.models;

import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Data models for friends, pending requests, and available servers
 */
public class FriendsDataModels {

    /**
     * id and friendId are kept as separate strings and stored exactly as passed.
     */
    public static class FriendEntry {
        public final String id;
        public final String friendId;
        public final String username;
        public final PresenceManager.OnlineStatus onlineStatus;

        public FriendEntry(String id, String friendId, String username, PresenceManager.OnlineStatus onlineStatus) {
            this.id = id;
            this.friendId = friendId;
            this.username = username;
            this.onlineStatus = onlineStatus;
        }
    }

    public static class PendingRequestEntry {
        public final String id;
        public final String userId;
        public final String username;
        /**
         * True for a request received by this user, false for one it sent.
         */
        public final boolean isIncoming;

        public PendingRequestEntry(String id, String userId, String username, boolean isIncoming) {
            this.id = id;
            this.userId = userId;
            this.username = username;
            this.isIncoming = isIncoming;
        }
    }

    public static class ServerEntry {
        public final String id;
        public final String endpoint;
        public final String hostName;
        public final String serverName;
        public final String gameMode;
        public final CompatibilityDetector.CompatibilityInfo compatibility;
        /**
         * Passed in as its own argument rather than derived from compatibility here, so the caller
         * decides whether the two agree.
         */
        public final boolean isCompatible;

        public ServerEntry(String id, String endpoint, String hostName, String serverName,
                           String gameMode, CompatibilityDetector.CompatibilityInfo compatibility, boolean isCompatible) {
            this.id = id;
            this.endpoint = endpoint;
            this.hostName = hostName;
            this.serverName = serverName;
            this.gameMode = gameMode;
            this.compatibility = compatibility;
            this.isCompatible = isCompatible;
        }
    }
}
