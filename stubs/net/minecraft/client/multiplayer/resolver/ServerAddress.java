// Stand-in for Minecraft 1.20.1's ServerAddress: host and port.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** getHost */
    public String m_171863_() {
        return host;
    }

    /** getPort */
    public int m_171866_() {
        return port;
    }
}
