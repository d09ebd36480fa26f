package org.braretec.tunnelyrefab.config;

/**
 * An extra port a mod needs forwarded through the relay (e.g. voice chat).
 * Kept in maps while it is toggled, so equality stays by identity.
 */
public class PortForwardingConfig {

    public enum Protocol {
        TCP, UDP
    }

    private final int port;
    private final Protocol protocol;
    private final String serviceName;
    private final String description;
    private boolean enabled;

    public PortForwardingConfig(int port, Protocol protocol, String serviceName, String description, boolean enabled) {
        this.port = port;
        this.protocol = protocol;
        this.serviceName = serviceName;
        this.description = description;
        this.enabled = enabled;
    }

    public PortForwardingConfig(int port, Protocol protocol, String serviceName, String description) {
        this(port, protocol, serviceName, description, false);
    }

    public int getPort() { return port; }
    public Protocol getProtocol() { return protocol; }
    public String getServiceName() { return serviceName; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** "24454/UDP" */
    public String getShortDisplayString() {
        return port + "/" + protocol;
    }

    /** "Simple Voice Chat (24454/UDP)" */
    public String getDisplayString() {
        return serviceName + " (" + getShortDisplayString() + ")";
    }
}
