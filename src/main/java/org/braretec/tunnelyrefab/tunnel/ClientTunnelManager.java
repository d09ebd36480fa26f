/*
 * Joins a hosted session by linking a loopback server socket to the relay over a WebSocket and
 * pointing the game's connect screen at that socket. connectToServer hands the work to a
 * background thread. join then waits for the handshake result in the RelayConnection's outcome
 * future. After success, that thread sends game bytes to the relay as gzip frames, while the
 * WebSocket's binary handler unpacks relay frames into the game socket. Closing either side ends
 * both.
 */
package org.braretec.tunnelyrefab.tunnel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Joins a hosted server: a local port bridged through the relay, which the game then connects to.
 */
public class ClientTunnelManager {
    /**
     * Upper bound on the wait for a handshake answer; it also covers the ticket fetch that happens
     * during the handshake.
     */
    private static final long HANDSHAKE_SECONDS = 15;
    private static final int BUFFER_SIZE = 8192;
    private static ClientTunnelManager instance;

    public static synchronized ClientTunnelManager getInstance() {
        if (instance == null) {
            instance = new ClientTunnelManager();
        }
        return instance;
    }

    /**
     * Returns at once; onSuccess or onError is called from another thread.
     */
    public void connectToServer(String relayUrl, String sessionId, Runnable onSuccess, Consumer<String> onError) {
        new Thread(() -> join(relayUrl, sessionId, onSuccess, onError), "Tunnely-Join").start();
    }

    private void join(String relayUrl, String sessionId, Runnable onSuccess, Consumer<String> onError) {
        ServerSocket local;
        try {
            // Port 0 lets the system pick a free port. A backlog of 1 suits the single game
            // connection, and loopback binding keeps the socket local to this machine.
            local = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            onError.accept("Connection failed: " + e.getMessage());
            return;
        }
        RelayConnection relay = new RelayConnection(URI.create(relayUrl + "/" + sessionId), local);
        System.out.println("[Tunnely] Joining " + sessionId + " through " + relayUrl);
        // connect() does not block; the handshake runs on the WebSocket library's thread and
        // finishes by completing outcome.
        relay.connect();
        String error;
        try {
            // outcome holds null on success or an error text. A future completes only once, so the
            // first callback to reach it decides the result.
            error = relay.outcome.get(HANDSHAKE_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            error = "Connection timeout";
        } catch (Exception e) {
            error = "Connection failed: " + e.getMessage();
        }
        if (error != null) {
            relay.close();
            closeQuietly(local);
            onError.accept(error);
            return;
        }

        onSuccess.run();
        int port = local.getLocalPort();
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> ConnectScreen.m_278792_(mc.f_91080_, mc, new ServerAddress("127.0.0.1", port),
                new ServerData("Tunnely Server", "127.0.0.1:" + port, false), false));

        // Bridge the game's connection and the relay
        try (local) {
            // If the game has not connected within 30 seconds, accept throws
            // SocketTimeoutException, an IOException, which is logged below and ends the join.
            local.setSoTimeout(30000);
            Socket game = local.accept();
            // Publishing the socket to the volatile field is what lets the WebSocket thread start
            // writing relay data to the game.
            relay.game = game;
            InputStream in = game.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // Stops at end of stream from the game, or once the relay is no longer open.
            while ((read = in.read(buffer)) != -1 && relay.isOpen()) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                // Closing the gzip stream finishes it, so each frame is one complete gzip member
                // the other end can unpack alone, even for a 3-byte read.
                try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
                    gzip.write(buffer, 0, read);
                }
                relay.send(compressed.toByteArray());
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Game connection ended: " + e.getMessage());
        } finally {
            // Whatever ended the loop, both the relay and the game socket are closed;
            // try-with-resources has already closed the local socket.
            relay.close();
            closeQuietly(relay.game);
        }
    }

    /**
     * Accepts null and ignores close errors, for sockets that may never have opened.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
            // already closed
        }
    }

    /**
     * The joiner's side of the relay protocol.
     */
    private static class RelayConnection extends WebSocketClient {
        /** null once the relay accepted us, else the reason it didn't */
        final CompletableFuture<String> outcome = new CompletableFuture<>();
        final ServerSocket local;
        volatile Socket game;

        RelayConnection(URI uri, ServerSocket local) {
            super(uri);
            this.local = local;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            if (message.equals("PING")) {
                send("PONG");
                return;
            }
            JsonObject json;
            try {
                json = JsonParser.parseString(message).getAsJsonObject();
            } catch (Exception notJson) {
                return;
            }
            String type = json.has("type") ? json.get("type").getAsString() : "";
            switch (type) {
                case "HANDSHAKE_CHALLENGE" -> answerChallenge(json.get("challenge").getAsString());
                case "HANDSHAKE_SUCCESS" -> outcome.complete(null);
                case "ERROR" -> {
                    String error = json.has("message") ? json.get("message").getAsString() : "Unknown error";
                    System.err.println("[Tunnely] Relay error: " + error);
                    outcome.complete(error);
                    close();
                }
                default -> { }
            }
        }

        private void answerChallenge(String challenge) {
            String ticket = new SupabaseClient().generateRelayConnectionTicket(challenge);
            if (ticket == null) {
                outcome.complete("Connection failed: not authorized to use the relay");
                close();
                return;
            }
            try {
                Mac hmac = Mac.getInstance("HmacSHA256");
                // HMAC-SHA256, keyed with the ticket's UTF-8 bytes and computed over the
                // challenge's UTF-8 bytes, is sent as lowercase hex together with the ticket.
                hmac.init(new SecretKeySpec(ticket.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                JsonObject response = new JsonObject();
                response.addProperty("type", "HANDSHAKE_RESPONSE");
                response.addProperty("signature", HexFormat.of().formatHex(hmac.doFinal(challenge.getBytes(StandardCharsets.UTF_8))));
                response.addProperty("clientType", "minecraft-client");
                response.addProperty("ticket", ticket);
                send(response.toString());
            } catch (Exception e) {
                outcome.complete("Connection failed: " + e.getMessage());
                close();
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            Socket target = game;
            if (target == null) return;
            byte[] compressed = new byte[bytes.remaining()];
            bytes.get(compressed);
            // Each binary frame must be one complete gzip stream. It is inflated whole and written
            // to the game in one go; a bad frame is only logged.
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                OutputStream out = target.getOutputStream();
                out.write(gzip.readAllBytes());
                out.flush();
            } catch (IOException e) {
                System.err.println("[Tunnely] Could not pass data to the game: " + e.getMessage());
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Before the handshake finishes, this fails the wait in join; afterwards the
            // completion is ignored. Closing the game and local sockets stops the bridge loop.
            outcome.complete("Connection failed: " + (reason == null || reason.isEmpty() ? "relay closed the connection" : reason));
            closeQuietly(game);
            closeQuietly(local);
        }

        @Override
        public void onError(Exception ex) {
            outcome.complete("Connection failed: " + ex.getMessage());
        }
    }
}
