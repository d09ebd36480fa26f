package org.braretec.tunnelyrefab.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Proxy server that runs on the Tunnely host and forwards packets
 * to the local Minecraft server.
 */
public class HostProxyServer {
    private final String localhost = "127.0.0.1";
    private final int serverPort;
    private final TunnelClient tunnelClient;
    /**
     * Only key 0 is ever used, so this map holds at most one connection.
     */
    private final ConcurrentHashMap<Long, ClientConnection> activeConnections;
    private final AtomicLong connectionIdCounter;
    private volatile boolean running;

    public HostProxyServer(int serverPort, TunnelClient tunnelClient) {
        this.activeConnections = new ConcurrentHashMap<>();
        this.connectionIdCounter = new AtomicLong(0);
        this.running = true;

        this.serverPort = serverPort;
        this.tunnelClient = tunnelClient;
    }

    /**
     * Handle a packet from the relay.
     * All packets go through a single connection (ID 0) to the local
     * Minecraft server, which is recreated when it drops.
     */
    public void handleRelayPacket(byte[] data) {
        // Packets are ignored after shutdown. Null or empty payloads never open a connection.
        if (!running || data == null || data.length == 0) {
            return;
        }

        // Get or create connection - we always use ID 0
        ClientConnection connection = getOrCreateConnection();
        // A null connection means the connect attempt failed. The packet is dropped, not queued.
        if (connection != null && connection.isConnected()) {
            try {
                connection.sendToMinecraft(data);
            } catch (IOException e) {
                System.err.println("[Tunnely Host] Error sending to Minecraft server: " + e.getMessage());
                // Connection dead, remove and recreate on next packet
                activeConnections.remove(0L);
                connection.close();
            }
        }
        // If connection failed to create or dropped, we'll try again on the next packet
    }

    /**
     * Get or create a connection to the local Minecraft server.
     * All packets use connection ID 0 to ensure a single TCP session.
     */
    private ClientConnection getOrCreateConnection() {
        ClientConnection existing = activeConnections.get(0L);

        // Check if existing connection is dead
        if (existing != null && !existing.isConnected()) {
            System.out.println("[Tunnely Host] Removing dead connection, will recreate");
            activeConnections.remove(0L);
            existing.close();
            existing = null;
        }

        // Create new connection if needed
        if (existing == null) {
            try {
                System.out.println("[Tunnely Host] Creating connection to local Minecraft server on port " + serverPort);
                // Connects on the caller's thread. The map entry is stored only after the reader
                // starts, so a failed connect leaves no entry.
                ClientConnection conn = new ClientConnection(0L, localhost, serverPort);
                conn.start();
                activeConnections.put(0L, conn);
                return conn;
            } catch (IOException e) {
                System.err.println("[Tunnely Host] Failed to connect to local Minecraft server: " + e.getMessage());
                return null;
            }
        }

        return existing;
    }

    /**
     * Force reconnection to the local Minecraft server.
     */
    public void forceReconnect() {
        System.out.println("[Tunnely Host] Forcing Minecraft connection refresh...");

        // Closing the socket makes the blocked reader see an exception, mark itself disconnected
        // and exit.
        ClientConnection current = activeConnections.get(0L);
        if (current != null) {
            current.close();
            activeConnections.remove(0L);
            System.out.println("[Tunnely Host] Connection closed, will reconnect on next packet");
        }
    }

    /**
     * Shutdown the proxy server.
     */
    public void shutdown() {
        // Cleared first so new relay packets are ignored and reader loops stop forwarding.
        running = false;

        for (ClientConnection connection : activeConnections.values()) {
            connection.close();
        }
        activeConnections.clear();

        System.out.println("[Tunnely Host] Proxy server shutdown complete");
    }

    /**
     * Inner class to manage a single connection to the local Minecraft server.
     */
    private class ClientConnection {
        private final long id;
        private final Socket minecraftSocket;
        private final OutputStream toMinecraft;
        private final InputStream fromMinecraft;
        private final Thread readerThread;
        private volatile boolean connected;

        public ClientConnection(long id, String host, int port) throws IOException {
            // Set before the socket opens. If the Socket constructor throws, the object is never
            // returned.
            this.connected = true;
            this.id = id;
            this.minecraftSocket = new Socket(host, port);
            this.toMinecraft = minecraftSocket.getOutputStream();
            this.fromMinecraft = minecraftSocket.getInputStream();
            // The reader is only created here. It is started by start() once construction has
            // succeeded.
            this.readerThread = new Thread(this::readFromMinecraft, "Tunnely-HostProxy-Reader-" + id);

            System.out.println("[Tunnely Host] Connected to local Minecraft server: " + host + ":" + port);
        }

        public void start() {
            readerThread.start();
        }

        public long getId() {
            return id;
        }

        public boolean isConnected() {
            // connected clears on reader EOF, read error or close(). isClosed also covers a socket
            // closed from elsewhere.
            return connected && !minecraftSocket.isClosed();
        }

        public void sendToMinecraft(byte[] data) throws IOException {
            if (!isConnected()) {
                throw new IOException("Connection closed");
            }
            toMinecraft.write(data);
            toMinecraft.flush();
        }

        private void readFromMinecraft() {
            // Each read of up to 8192 bytes is forwarded as one tunnel packet with no framing. One
            // packet may therefore hold part of a Minecraft packet, or several.
            byte[] buffer = new byte[8192];
            try {
                int bytesRead;
                while (connected && running && (bytesRead = fromMinecraft.read(buffer)) != -1) {
                    // The buffer is copied because the next read reuses it. A 300-byte read gives
                    // a 300-byte array.
                    byte[] packet = new byte[bytesRead];
                    System.arraycopy(buffer, 0, packet, 0, bytesRead);

                    // Send response back through the tunnel
                    if (tunnelClient != null && tunnelClient.isConnected()) {
                        tunnelClient.sendPacket(packet);
                    }
                }
                System.out.println("[Tunnely Host] Minecraft connection closed, will auto-reconnect on next packet");
                // Don't close tunnel connection - just mark this Minecraft connection as dead
                connected = false;
            } catch (IOException e) {
                // Errors after close() or shutdown come from the socket being closed under the
                // read, so they are not logged.
                if (connected && running) {
                    System.err.println("[Tunnely Host] Error reading from Minecraft: " + e.getMessage());
                }
                // Only mark Minecraft connection as dead, don't send close signal
                connected = false;
            } finally {
                System.out.println("[Tunnely Host] Reader thread exiting, connection will be recreated as needed");
            }
        }

        public void close() {
            // Set before closing so the reader treats the resulting socket exception as a
            // deliberate close. Interrupting a thread does not unblock a socket read, but closing
            // the socket does.
            connected = false;
            try {
                if (minecraftSocket != null && !minecraftSocket.isClosed()) {
                    minecraftSocket.close();
                }
            } catch (IOException ignored) {}

            if (readerThread != null && readerThread.isAlive()) {
                readerThread.interrupt();
            }
        }
    }
}
