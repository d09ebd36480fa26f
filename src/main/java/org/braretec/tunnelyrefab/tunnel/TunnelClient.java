/*
 * Runs the host side of a WebSocket tunnel to a relay. It opens the socket, answers the relay's
 * challenge with an HMAC signature keyed by a ticket, and then carries traffic both ways:
 * gzip-compressed binary frames for the main packet stream and base64 JSON text frames for
 * per-port UDP. Text frames are parsed as JSON and dispatched on their "type" field, with
 * plain-text handling as the fallback. Three one-shot latches let callers block in order:
 * awaitConnection, then awaitHandshake, then requestPortForwarding followed by
 * awaitPortForwarding. Volatile flags written on the socket callback thread carry the connection
 * state and the port-forwarding result back to those callers.
 */
package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client for establishing tunnel connection through Tunnely relay server.
 * This is the hosting client that connects Minecraft server to Tunnely infrastructure.
 */
public class TunnelClient extends WebSocketClient {
    
    private final TunnelConfig config;
    private final Consumer<byte[]> packetHandler;
    private final String authToken;
    private final String clientType;
    /**
     * Set true in onOpen and false in onClose; the sending methods also require handshakeComplete
     * and isOpen() before they send anything.
     */
    private volatile boolean connected = false;
    private volatile boolean handshakeComplete = false;
    private volatile String publicEndpoint = null;
    /**
     * Each latch has a count of one, so it opens once and stays open. Later countDown calls change
     * nothing, and a second awaitPortForwarding after an earlier result returns true at once.
     */
    private final CountDownLatch connectionLatch = new CountDownLatch(1);
    private final CountDownLatch handshakeLatch = new CountDownLatch(1);
    /**
     * Released by a relay success or error reply, by an empty or null request list, or by a failed
     * send. Waiters then read portForwardingComplete and portForwardingError to tell which of
     * these happened.
     */
    private final CountDownLatch portForwardLatch = new CountDownLatch(1);
    private Runnable disconnectListener = null;
    private HostProxyServer hostProxyServer = null;
    /**
     * Sent as the "sessionId" property of every PORT_FORWARD_REQUEST.
     */
    private String databaseSessionId = null; // Database session ID for port forwarding
    private volatile boolean portForwardingComplete = false; // Track if port forwarding is done
    private volatile String portForwardingError = null; // Track any port forwarding error

    // UDP packet handlers keyed by service port
    private final Map<Integer, Consumer<byte[]>> udpPacketHandlers = new ConcurrentHashMap<>();

    /**
     * The client type is fixed to "minecraft-host" and reported to the relay in the handshake
     * response. packetHandler may be null, in which case onMessage(ByteBuffer) discards binary
     * frames.
     */
    public TunnelClient(URI serverUri, String authToken, Consumer<byte[]> packetHandler, String databaseSessionId) {
        super(serverUri, new Draft_6455());
        this.config = TunnelConfig.getInstance();
        this.packetHandler = packetHandler;
        this.authToken = authToken;
        this.clientType = "minecraft-host";
        this.databaseSessionId = databaseSessionId; // Store for port forwarding requests

        // Configure SSL for wss:// connections
        if (serverUri.getScheme().equals("wss")) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Passing null key and trust managers makes the context use the platform's default
                // managers. A custom socket factory is set only for the "wss" scheme.
                sslContext.init(null, null, new SecureRandom());
                SSLSocketFactory factory = sslContext.getSocketFactory();
                this.setSocketFactory(factory);
                System.out.println("[Tunnely] SSL configured for secure WebSocket connection");
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to configure SSL: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakeData) {
        // The flag is set before the latch is released, so a thread returning from awaitConnection
        // sees connected as true.
        connected = true;
        connectionLatch.countDown();
    }

    @Override
    public void onMessage(String message) {
        try {
            // Math.min keeps the substring in range for messages shorter than 200 characters, so
            // only the first 200 characters are ever logged.
            System.out.println("[Tunnely DEBUG] Received message from relay: " + message.substring(0, Math.min(200, message.length())));
            // Text that is not JSON, or JSON that is not an object, throws here. The catch below
            // then sends the whole message to handleLegacyMessage. Exceptions thrown inside the
            // case handlers are caught the same way, so a JSON message that fails mid-handling is
            // also re-checked as plain text.
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String type = json.has("type") ? json.get("type").getAsString() : null;
            System.out.println("[Tunnely DEBUG] Message type: " + type);

            // A JSON object with no "type" field is treated like a plain-text control message.
            if (type == null) {
                // Handle legacy text messages
                handleLegacyMessage(message);
                return;
            }

            switch (type) {
                case "HANDSHAKE_CHALLENGE":
                    handleHandshakeChallenge(json);
                    break;
                case "HANDSHAKE_SUCCESS":
                    // The flag is written before the latch opens, so sendPacket and isConnected
                    // accept traffic as soon as awaitHandshake returns.
                    handshakeComplete = true;
                    handshakeLatch.countDown();
                    System.out.println("[Tunnely] Handshake successful, connection secured");
                    break;
                // An ERROR reply is only logged and releases no latch, so a caller still blocked
                // in awaitHandshake waits out its timeout.
                case "ERROR":
                    String errorMsg = json.has("message") ? json.get("message").getAsString() : "Unknown error";
                    System.err.println("[Tunnely] Server error: " + errorMsg);
                    break;
                case "ENDPOINT":
                    if (json.has("endpoint")) {
                        publicEndpoint = json.get("endpoint").getAsString();
                        System.out.println("[Tunnely] Public endpoint assigned: " + publicEndpoint);
                    }
                    break;
                case "CLIENT_DISCONNECTED":
                    handleClientDisconnected(json);
                    break;
                case "PORT_FORWARD_SUCCESS":
                    System.out.println("[Tunnely DEBUG] ===== RECEIVED PORT_FORWARD_SUCCESS =====");
                    handlePortForwardSuccess(json);
                    break;
                case "PORT_FORWARD_ERROR":
                    System.err.println("[Tunnely DEBUG] ===== RECEIVED PORT_FORWARD_ERROR =====");
                    handlePortForwardError(json);
                    break;
                case "UDP_PACKET":
                    handleUdpPacket(json);
                    break;
                default:
                    if (config.isDebugMode()) {
                        System.out.println("[Tunnely] Received message: " + type);
                    }
                    break;
            }
            
        } catch (Exception e) {
            // Not JSON, handle as legacy message
            handleLegacyMessage(message);
        }
    }
    
    /**
     * Sets the host proxy server reference for handling client disconnects.
     */
    public void setHostProxyServer(HostProxyServer proxyServer) {
        // Stored for handleClientDisconnected; until it is set, client disconnects are only
        // logged.
        this.hostProxyServer = proxyServer;
    }

    /**
     * Requests port forwarding for additional ports.
     * @param portConfigs List of port configurations to forward
     */
    public void requestPortForwarding(List<PortForwardingConfig> portConfigs) {
        // Returning here releases no latch, so a caller that then calls awaitPortForwarding waits
        // for its full timeout and sees no error.
        if (!connected || !handshakeComplete) {
            System.err.println("[Tunnely] Cannot request port forwarding: not connected or handshake incomplete");
            return;
        }

        // An empty or null list is settled locally as a success, and no request is sent to the
        // relay.
        if (portConfigs == null || portConfigs.isEmpty()) {
            // No ports to forward, just mark as complete
            portForwardingComplete = true;
            portForwardLatch.countDown();
            return;
        }

        try {
            JsonObject request = new JsonObject();
            request.addProperty("type", "PORT_FORWARD_REQUEST");
            request.addProperty("sessionId", databaseSessionId);

            // Convert PortForwardingConfig list to JSON array
            JsonArray portsArray = new JsonArray();
            // The loop variable named config hides the TunnelConfig field of the same name inside
            // this loop.
            for (PortForwardingConfig config : portConfigs) {
                // Disabled entries are skipped. If every entry is disabled, a request with an
                // empty "ports" array is still sent, unlike the null or empty list case above.
                if (config.isEnabled()) {
                    JsonObject portObj = new JsonObject();
                    portObj.addProperty("port", config.getPort());
                    portObj.addProperty("protocol", config.getProtocol().toString());
                    portObj.addProperty("service", config.getServiceName());
                    portsArray.add(portObj);
                }
            }

            request.add("ports", portsArray);

            System.out.println("[Tunnely] Requesting forwarding for " + portsArray.size() + " additional port(s)");
            System.out.println("[Tunnely DEBUG] ===== PORT FORWARD REQUEST =====");
            System.out.println("[Tunnely DEBUG] Database Session ID: " + databaseSessionId);
            System.out.println("[Tunnely DEBUG] WebSocket connected: " + this.isOpen());
            System.out.println("[Tunnely DEBUG] Handshake complete: " + handshakeComplete);
            System.out.println("[Tunnely DEBUG] Request JSON: " + request.toString());
            // send does not wait for a reply. The latch is released later, on the socket thread,
            // by handlePortForwardSuccess or handlePortForwardError.
            send(request.toString());
            System.out.println("[Tunnely DEBUG] Request SENT to relay server");

        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to request port forwarding: " + e.getMessage());
            // The error is recorded before the latch opens, so a waiter that wakes up always sees
            // the message.
            portForwardingError = e.getMessage();
            portForwardLatch.countDown();
        }
    }

    /**
     * Handles successful port forwarding confirmation.
     */
    private void handlePortForwardSuccess(JsonObject json) {
        System.out.println("[Tunnely DEBUG] handlePortForwardSuccess called");
        System.out.println("[Tunnely DEBUG] Success response: " + json.toString());

        // Completion is recorded before the reply's "ports" array is read. If an entry lacks
        // "port" or "protocol", the exception goes to onMessage's catch, but success is already
        // set.
        portForwardingComplete = true;
        portForwardLatch.countDown();

        if (json.has("ports")) {
            JsonArray ports = json.getAsJsonArray("ports");
            System.out.println("[Tunnely] Port forwarding established for " + ports.size() + " port(s)");

            // Log details about each forwarded port
            for (int i = 0; i < ports.size(); i++) {
                JsonObject portInfo = ports.get(i).getAsJsonObject();
                // "port" and "protocol" must be present; only "service" is optional and defaults
                // to "unknown".
                int port = portInfo.get("port").getAsInt();
                String protocol = portInfo.get("protocol").getAsString();
                String service = portInfo.has("service") ? portInfo.get("service").getAsString() : "unknown";
                System.out.println("  ✓ " + service + " (" + port + "/" + protocol + ")");
            }
        }
    }

    /**
     * Handles port forwarding error response.
     */
    private void handlePortForwardError(JsonObject json) {
        System.err.println("[Tunnely DEBUG] handlePortForwardError called");
        System.err.println("[Tunnely DEBUG] Error response: " + json.toString());

        String errorMsg = json.has("message") ? json.get("message").getAsString() : "Unknown error";
        System.err.println("[Tunnely] Port forwarding error: " + errorMsg);

        // portForwardingComplete stays false, so a waiter can tell an error reply from a success
        // by this string being non-null.
        portForwardingError = errorMsg;
        portForwardLatch.countDown();
    }

    /**
     * Handles incoming UDP packets from the relay server and passes them to the handler registered for their port.
     */
    private void handleUdpPacket(JsonObject json) {
        try {
            // A packet missing either field is dropped silently.
            if (!json.has("port") || !json.has("data")) {
                return;
            }

            int port = json.get("port").getAsInt();
            String base64Data = json.get("data").getAsString();
            // Malformed base64 throws IllegalArgumentException here; the catch below logs it, and
            // the packet is lost.
            byte[] data = Base64.getDecoder().decode(base64Data);

            // Forward to registered handler
            Consumer<byte[]> handler = udpPacketHandlers.get(port);
            // Packets for a port with no registered handler are dropped without any log entry.
            if (handler != null) {
                handler.accept(data);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Error handling UDP packet: " + e.getMessage());
        }
    }

    /**
     * Registers a handler for UDP packets on a specific port.
     */
    public void registerUdpHandler(int port, Consumer<byte[]> handler) {
        // Only one handler is kept per port, and registering again replaces the old one. The
        // concurrent map lets registration run on another thread while the socket thread reads it.
        // A null handler throws, because ConcurrentHashMap rejects null values.
        udpPacketHandlers.put(port, handler);
    }

    /**
     * Unregisters a UDP packet handler for a specific port.
     */
    public void unregisterUdpHandler(int port) {
        udpPacketHandlers.remove(port);
    }

    /**
     * Handles client disconnect notifications from the relay server.
     */
    private void handleClientDisconnected(JsonObject json) {
        String clientId = json.has("clientId") ? json.get("clientId").getAsString() : "unknown";
        // A missing count reads as 0; the value is only logged and does not affect what happens
        // next.
        int remainingClients = json.has("remainingClients") ? json.get("remainingClients").getAsInt() : 0;
        
        System.out.println(String.format("[Tunnely Host] Client %s disconnected (%d remaining)", 
            clientId, remainingClients));
        
        // Trigger cleanup in host proxy server
        if (hostProxyServer != null) {
            System.out.println("[Tunnely Host] Triggering Minecraft connection refresh to remove disconnected player");
            // The host proxy is reconnected on every client disconnect, whatever the remaining
            // count.
            hostProxyServer.forceReconnect();
        }
    }

    private void handleLegacyMessage(String message) {
        // "ENDPOINT:" is 9 characters long, so substring(9) keeps the rest of the message. For
        // example, "ENDPOINT:  abc " becomes "abc" after trim.
        if (message.startsWith("ENDPOINT:")) {
            publicEndpoint = message.substring(9).trim();
            System.out.println("[Tunnely] Public endpoint assigned: " + publicEndpoint);
        } else if (message.equals("PING")) {
            // Respond to server PING
            send("PONG");
        } else if (config.isDebugMode()) {
            System.out.println("[Tunnely] Received control message: " + message);
        }
    }

    private void handleHandshakeChallenge(JsonObject json) {
        try {
            // A challenge without the field is fatal, and the socket is closed rather than left
            // waiting for a handshake.
            if (!json.has("challenge")) {
                System.err.println("[Tunnely] Invalid handshake challenge: missing challenge field");
                close();
                return;
            }

            String challenge = json.get("challenge").getAsString();

            if (config.isDebugMode()) {
                System.out.println("[Tunnely] Received handshake challenge, generating connection ticket...");
            }

            // Generate a connection ticket so the JWT is never sent to the relay
            SupabaseClient supabaseClient = new SupabaseClient();
            // A fresh ticket is requested for each challenge. The same ticket is then used as the
            // HMAC key and also sent in the response, so the relay can check the signature against
            // it.
            String ticket = supabaseClient.generateRelayConnectionTicket(challenge);

            // A null ticket closes the connection, so handshakeLatch never opens and
            // awaitHandshake times out.
            if (ticket == null) {
                System.err.println("[Tunnely] Failed to generate connection ticket");
                close();
                return;
            }

            // Compute HMAC-SHA256 using ticket (not JWT!) for proof-of-possession
            String signature = computeHmacSignature(challenge, ticket);

            JsonObject response = new JsonObject();
            response.addProperty("type", "HANDSHAKE_RESPONSE");
            response.addProperty("signature", signature);
            response.addProperty("clientType", clientType);
            response.addProperty("ticket", ticket); // Send ticket, not JWT

            send(response.toString());

            if (config.isDebugMode()) {
                System.out.println("[Tunnely] Handshake response sent with ticket (JWT not exposed to relay)");
            }

        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to process handshake challenge: " + e.getMessage());
            if (config.isDebugMode()) {
                e.printStackTrace();
            }
            // Any failure while answering the challenge closes the socket, which leads to onClose
            // and the disconnect listener.
            close();
        }
    }

    /**
     * Keys HMAC-SHA256 with the UTF-8 bytes of the secret and signs the UTF-8 bytes of the
     * challenge. The 32-byte digest is returned as 64 lowercase hex characters.
     */
    private String computeHmacSignature(String challenge, String secret)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        hmac.init(secretKey);

        byte[] signatureBytes = hmac.doFinal(challenge.getBytes(StandardCharsets.UTF_8));

        // Convert to hex string
        StringBuilder hexString = new StringBuilder();
        for (byte b : signatureBytes) {
            // The mask turns the signed byte into 0 to 255; for example, -1 becomes 255, which
            // gives "ff".
            String hex = Integer.toHexString(0xff & b);
            // Single-digit values get a leading zero, so byte 10 gives "0a" and every byte takes
            // two characters.
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // With no handler, binary frames are discarded before any decompression work.
        if (packetHandler == null) return;
        
        try {
            // Decompress incoming gzipped data from the relay
            byte[] compressed = new byte[bytes.remaining()];
            bytes.get(compressed);
            // Every binary frame must be a complete gzip stream. Non-gzip data throws
            // ZipException, which is logged, and the frame is dropped.
            byte[] data = decompressData(compressed);
            packetHandler.accept(data);
        } catch (Exception e) {
            System.err.println("[Tunnely Host] Error forwarding packet: " + e.getMessage());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Only connected is cleared, but isConnected and the send methods test connected too, so
        // all traffic stops. The latches are not reset.
        connected = false;

        // Notify listener of disconnect
        if (disconnectListener != null) {
            // The listener runs on the socket's callback thread, once per close event.
            disconnectListener.run();
        }
    }

    @Override
    public void onError(Exception ex) {
        // Log WebSocket error for debugging
        System.err.println("[Tunnely] WebSocket error: " + ex.getMessage());
        if (config.isDebugMode()) {
            ex.printStackTrace();
        }
    }

    public void sendPacket(byte[] data) {
        // Data sent before the handshake completes or after a close is dropped without any log
        // entry.
        if (!connected || !handshakeComplete || !isOpen()) return;
        
        try {
            // Compress outgoing data to save bandwidth
            byte[] compressed = compressData(data);
            send(compressed);
        } catch (IOException e) {
            System.err.println("[Tunnely Host] Error compressing packet: " + e.getMessage());
        }
    }

    /**
     * Sends a UDP packet to the relay server for forwarding to remote clients.
     * Used by UdpProxyServer instances.
     */
    public void sendUdpPacket(byte[] data, int port) {
        // UDP data goes as an uncompressed JSON text frame. Base64 grows the payload by 4/3, so
        // 1200 bytes become 1600 characters.
        if (!connected || !handshakeComplete || !isOpen()) return;

        try {
            JsonObject packet = new JsonObject();
            packet.addProperty("type", "UDP_PACKET");
            packet.addProperty("port", port);
            packet.addProperty("data", Base64.getEncoder().encodeToString(data));

            send(packet.toString());
        } catch (Exception e) {
            System.err.println("[Tunnely Host] Error sending UDP packet: " + e.getMessage());
        }
    }

    public boolean awaitConnection(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns false on timeout. A connection that never opens leaves this latch closed for
        // good.
        return connectionLatch.await(timeout, unit);
    }

    public boolean awaitHandshake(long timeout, TimeUnit unit) throws InterruptedException {
        return handshakeLatch.await(timeout, unit);
    }

    public boolean awaitPortForwarding(long timeout, TimeUnit unit) throws InterruptedException {
        return portForwardLatch.await(timeout, unit);
    }

    public boolean isPortForwardingComplete() {
        return portForwardingComplete;
    }

    public String getPortForwardingError() {
        return portForwardingError;
    }

    public String getPublicEndpoint() {
        return publicEndpoint;
    }

    public boolean isConnected() {
        // All three conditions are required, so this stays false between onOpen and
        // HANDSHAKE_SUCCESS.
        return connected && handshakeComplete && isOpen();
    }

    public boolean isHandshakeComplete() {
        return handshakeComplete;
    }

    public void setDisconnectListener(Runnable listener) {
        // Read in onClose; it is replaced, not chained, by a later call.
        this.disconnectListener = listener;
    }

    /**
     * Compresses data using GZIP for efficient tunnel transmission.
     */
    private byte[] compressData(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of the try block writes the gzip trailer. That is why
        // baos is read only after the block.
        try (GZIPOutputStream gzipOut = new GZIPOutputStream(baos)) {
            gzipOut.write(data);
        }
        return baos.toByteArray();
    }

    /**
     * Decompresses GZIP data received from the tunnel.
     */
    private byte[] decompressData(byte[] compressed) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPInputStream gzipIn = new GZIPInputStream(bais)) {
            // Reads 1 KB chunks until read returns -1. The output has no size limit and grows to
            // the full decompressed length.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gzipIn.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
        }
        return baos.toByteArray();
    }

}
