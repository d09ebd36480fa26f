/*
 * Lists known port-forwarding failures, each with a short message and a suggested fix.
 * getFullMessage joins the two, and toString returns that joined text. fromException maps an
 * exception's message to a constant by case-insensitive substring checks and falls back to
 * UNKNOWN.
 */
package org.braretec.tunnelyrefab.tunnel;

/**
 * Common port forwarding errors and their user-friendly messages.
 */
public enum PortForwardError {
    PORT_IN_USE(
        "Port is already in use",
        "Close any applications using this port or choose a different port."
    ),
    PERMISSION_DENIED(
        "Permission denied",
        "Some ports require administrator privileges. Try running as administrator."
    ),
    PORT_CONFLICT(
        "Port conflict detected",
        "Multiple services are trying to use the same port. Disable one of them."
    ),
    /**
     * The range in this fix matches ModDetector.isPortSafe, which accepts 1024 through 65535.
     */
    INVALID_PORT(
        "Invalid port number",
        "Port must be between 1024 and 65535."
    ),
    SOCKET_CREATION_FAILED(
        "Failed to create network socket",
        "Check your network settings and firewall configuration."
    ),
    RELAY_UNAVAILABLE(
        "Relay server does not support this port",
        "The relay server may not support UDP forwarding or the specific port requested."
    ),
    RATE_LIMITED(
        "Too many port forward requests",
        "Wait 60 seconds before trying again."
    ),
    NETWORK_UNREACHABLE(
        "Network is unreachable",
        "Check your internet connection and try again."
    ),
    TIMEOUT(
        "Port forwarding request timed out",
        "The relay server took too long to respond. Try again."
    ),
    UNKNOWN(
        "Unknown error occurred",
        "Check the console logs for more details."
    );

    private final String message;
    private final String solution;

    PortForwardError(String message, String solution) {
        this.message = message;
        this.solution = solution;
    }

    public String getMessage() {
        return message;
    }

    public String getSolution() {
        return solution;
    }

    /**
     * Get a formatted error message with solution.
     */
    public String getFullMessage() {
        // For PORT_IN_USE this gives "Port is already in use. Close any applications using this
        // port or choose a different port."
        return message + ". " + solution;
    }

    /**
     * Because toString is overridden, string concatenation and logging show the full message
     * instead of the constant's name.
     */
    @Override
    public String toString() {
        return getFullMessage();
    }

    /**
     * Parse a PortForwardError from an exception message.
     */
    public static PortForwardError fromException(Exception e) {
        // A null message returns UNKNOWN before toLowerCase could be called on null.
        if (e.getMessage() == null) {
            return UNKNOWN;
        }
        // The message is lowercased once so each check below matches regardless of case.
        String msg = e.getMessage().toLowerCase();

        // The first matching branch wins. For example, "Connection timed out: no route to host"
        // becomes NETWORK_UNREACHABLE, not TIMEOUT, because that check comes earlier.
        if (msg.contains("address already in use") || msg.contains("bind failed")) {
            return PORT_IN_USE;
        } else if (msg.contains("permission denied") || msg.contains("access is denied")) {
            return PERMISSION_DENIED;
        } else if (msg.contains("network is unreachable") || msg.contains("no route to host")) {
            return NETWORK_UNREACHABLE;
        } else if (msg.contains("timeout") || msg.contains("timed out")) {
            return TIMEOUT;
        } else {
            return UNKNOWN;
        }
    }
}
