package org.braretec.tunnelyrefab.tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * UDP proxy server for forwarding UDP traffic through the Tunnely relay.
 *
 * Architecture:
 * 1. Receives packets from the local service on a system-assigned UDP port
 * 2. Forwards packets through WebSocket to relay
 * 3. Receives packets from relay and sends them to the local service port
 */
public class UdpProxyServer {

    /**
     * Service traffic stays on the IPv4 loopback address.
     */
    private final String localhost = "127.0.0.1";
    private final int servicePort;
    private final TunnelClient tunnelClient;
    private final String serviceName;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong packetsReceived = new AtomicLong(0);
    private final AtomicLong packetsSent = new AtomicLong(0);
    private final AtomicLong packetsDropped = new AtomicLong(0);

    /**
     * A 1500-byte Ethernet MTU minus 20 IPv4 and 8 UDP header bytes gives 1472. Packets of 1473 to
     * 2048 bytes are accepted with a warning; larger ones are dropped.
     */
    private static final int MAX_UDP_PACKET_SIZE = 1472; // MTU safe size
    private static final int MAX_VOICE_PACKET_SIZE = 2048; // Slightly larger for voice

    /**
     * Bound to an ephemeral port. Packets to the service leave from it, so the service's replies
     * come back here and are read by the receiver thread.
     */
    private DatagramSocket localSocket;
    private Thread receiverThread;
    private InetAddress localAddress;

    private final ConcurrentHashMap<String, Long> lastPacketTime = new ConcurrentHashMap<>();

    public UdpProxyServer(int servicePort, TunnelClient tunnelClient, String serviceName) {
        this.servicePort = servicePort;
        this.tunnelClient = tunnelClient;
        this.serviceName = serviceName;
    }

    /**
     * Starts the UDP proxy server with retry logic.
     * Attempts up to 3 times with exponential backoff if initial connection fails.
     */
    public void start() throws IOException {
        // Calling start on a running proxy does nothing.
        if (running.get()) {
            System.out.println("[Tunnely UDP] " + serviceName + " proxy already running");
            return;
        }

        IOException lastException = null;
        int MAX_RETRIES = 3;
        int attempt = 0;
        while (attempt < MAX_RETRIES) {
            try {
                // Resolve localhost
                localAddress = InetAddress.getByName(localhost);
                
                // Create UDP socket (don't bind to specific port - let system assign one)
                localSocket = new DatagramSocket();
                // Set before the thread starts; otherwise its loop would see false and exit
                // immediately.
                running.set(true);

                // Start receiver thread to listen for packets from local service
                receiverThread = new Thread(this::receiveFromService, "Tunnely-UDP-" + serviceName + "-Receiver");
                // Daemon, so the receiver does not keep the JVM alive.
                receiverThread.setDaemon(true);
                receiverThread.start();

                System.out.println("[Tunnely UDP] " + serviceName + " proxy started on local port " +
                    localSocket.getLocalPort() + " -> service port " + servicePort);
                return; // Success!

            } catch (IOException e) {
                lastException = e;
                
                // Clean up on failure
                running.set(false);
                if (localSocket != null) {
                    localSocket.close();
                    localSocket = null;
                }
                
                // No sleep follows the final attempt.
                if (attempt < MAX_RETRIES - 1) {
                    // Exponential backoff: 100ms, 200ms
                    long backoffMs = 100L * (1L << attempt);
                    System.out.println("[Tunnely UDP] Failed to start " + serviceName + 
                        " proxy (attempt " + (attempt + 1) + "/" + MAX_RETRIES + "), retrying in " + backoffMs + "ms...");
                    try {
                        Thread.sleep(backoffMs);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before the exception ends the retries.
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted during retry backoff", ie);
                    }
                }
            }

            attempt++;
        }

        // All retries failed - categorize and throw with helpful message
        PortForwardError error = PortForwardError.fromException(lastException);
        // lastException is always set here, since every pass that does not return goes through the
        // catch.
        throw new IOException("Failed to start UDP proxy for " + serviceName +
            " after " + MAX_RETRIES + " attempts: " + error.getFullMessage(), lastException);
    }

    /**
     * Receives UDP packet from relay and forwards to local service.
     * Called by TunnelClient when UDP packets arrive from the relay.
     * Implements security checks and logging.
     */
    public void handleRelayPacket(byte[] data) {
        // Null, empty, or post-shutdown packets are ignored without counting as dropped.
        if (!running.get() || data == null || data.length == 0) {
            return;
        }

        // Security check: validate packet size
        if (!isValidPacketSize(data.length)) {
            packetsDropped.incrementAndGet();
            // Logs every 10th dropped packet. isValidPacketSize also logs each rejection.
            if (packetsDropped.get() % 10 == 0) {
                System.err.println("[Tunnely UDP] " + serviceName + " dropped " +
                    packetsDropped.get() + " oversized packets (last: " + data.length + " bytes)");
            }
            return;
        }

        try {
            // Forward packet to the local service port
            DatagramPacket packet = new DatagramPacket(
                data,
                data.length,
                localAddress,
                servicePort
            );

            // Sent from the ephemeral local port, so the service's replies come back to this
            // socket.
            localSocket.send(packet);
            // Counts relay-to-service packets, shown as ↓ in getStats.
            packetsReceived.incrementAndGet();

            if (packetsReceived.get() % 100 == 0) {
                System.out.println("[Tunnely UDP] " + serviceName + " forwarded " +
                    packetsReceived.get() + " packets from relay to local service");
            }

        } catch (IOException e) {
            System.err.println("[Tunnely UDP] Error forwarding packet to " + serviceName + ": " + e.getMessage());
        }
    }

    /**
     * Validates packet size to prevent memory exhaustion and fragmentation.
     */
    private boolean isValidPacketSize(int size) {
        if (size > MAX_VOICE_PACKET_SIZE) {
            System.err.println("[Tunnely UDP] Rejecting oversized packet: " + size +
                " bytes (max: " + MAX_VOICE_PACKET_SIZE + ")");
            return false;
        }
        if (size > MAX_UDP_PACKET_SIZE) {
            // Log warning but allow
            System.out.println("[Tunnely UDP] Warning: Large packet (" + size +
                " bytes) may fragment");
        }
        return true;
    }

    /**
     * Receives packets from local service and forwards to relay.
     * Runs in separate thread.
     */
    private void receiveFromService() {
        // 65535 minus 8 UDP and 20 IPv4 header bytes gives 65507, the largest IPv4 datagram
        // payload, so no datagram is truncated. The buffer is reused, so each packet is copied out
        // before the next receive.
        byte[] buffer = new byte[65507]; // Maximum UDP packet size

        System.out.println("[Tunnely UDP] Starting receiver for " + serviceName + " on port " + servicePort);

        while (running.get()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Every datagram arriving on this socket is forwarded, whatever its sender.
                localSocket.receive(packet);

                // Extract actual packet data
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());

                // Forward through WebSocket to relay
                if (tunnelClient != null && tunnelClient.isConnected()) {
                    // Send with service port identifier so relay knows which service this is from
                    tunnelClient.sendUdpPacket(data, servicePort);
                    // Counted only when handed to the tunnel. Packets read while the tunnel is
                    // down are discarded uncounted.
                    packetsSent.incrementAndGet();

                    if (packetsSent.get() % 100 == 0) {
                        System.out.println("[Tunnely UDP] " + serviceName + " forwarded " +
                            packetsSent.get() + " packets from local service to relay");
                    }
                }

            } catch (SocketException e) {
                if (running.get()) {
                    System.err.println("[Tunnely UDP] Socket error in " + serviceName + " receiver: " + e.getMessage());
                }
                // Closing the socket in shutdown ends receive with a SocketException. Since
                // running is already false by then, that exit is not logged as an error. Other
                // IOExceptions are logged and the loop continues.
                break;
            } catch (IOException e) {
                if (running.get()) {
                    System.err.println("[Tunnely UDP] Error receiving from " + serviceName + ": " + e.getMessage());
                }
            }
        }

        System.out.println("[Tunnely UDP] Receiver thread exiting for " + serviceName);
    }

    /**
     * Gets statistics for this UDP proxy.
     */
    public String getStats() {
        long dropped = packetsDropped.get();
        if (dropped > 0) {
            return String.format("%s (Port %d): ↓%d ↑%d packets (%d dropped)",
                serviceName, servicePort, packetsReceived.get(), packetsSent.get(), dropped);
        }
        return String.format("%s (Port %d): ↓%d ↑%d packets",
            serviceName, servicePort, packetsReceived.get(), packetsSent.get());
    }

    public boolean isRunning() {
        return running.get();
    }

    public int getServicePort() {
        return servicePort;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Stops the UDP proxy server.
     */
    public void shutdown() {
        // After the first call, repeated calls return here.
        if (!running.get()) {
            return;
        }

        System.out.println("[Tunnely UDP] Shutting down " + serviceName + " proxy...");
        // Cleared before the socket is closed, so the receiver treats the resulting
        // SocketException as a normal stop.
        running.set(false);

        if (localSocket != null && !localSocket.isClosed()) {
            localSocket.close();
        }

        if (receiverThread != null && receiverThread.isAlive()) {
            try {
                // Waits at most one second. A thread still alive after that is left running.
                receiverThread.join(1000);
            } catch (InterruptedException e) {
                receiverThread.interrupt();
            }
        }

        System.out.println("[Tunnely UDP] " + serviceName + " proxy shutdown complete. Stats: " + getStats());
    }
}
