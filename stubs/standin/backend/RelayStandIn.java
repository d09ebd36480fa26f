// Stand-in for the Tunnely relay: hosts connect to /host/<sessionId>, a joiner to /<sessionId>. Each side proves
// a ticket from the Supabase stand-in's relay-ticket function (HMAC-SHA256 of the challenge); then binary
// frames pass unchanged between the host and its one joiner. 127.0.0.1 only.
package standin.backend;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

public class RelayStandIn {
    private static class Session {
        volatile WebSocketChannel host;
        volatile WebSocketChannel joiner;
    }

    private final SupabaseStandIn supabase;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private Undertow server;
    private String baseUrl;

    public RelayStandIn(SupabaseStandIn supabase) {
        this.supabase = supabase;
    }

    public RelayStandIn start(int port) {
        server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(Handlers.websocket(this::onConnect, exchange -> {
                    if (exchange.getRequestPath().equals("/health")) {
                        exchange.getResponseSender().send("OK");
                    } else {
                        exchange.setStatusCode(404);
                        exchange.endExchange();
                    }
                }))
                .build();
        server.start();
        baseUrl = "ws://127.0.0.1:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        System.out.println("[Relay] Relay stand-in on " + baseUrl);
        return this;
    }

    public void stop() {
        server.stop();
    }

    public String url() {
        return baseUrl;
    }

    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        String path = exchange.getRequestURI();
        boolean isHost = path.startsWith("/host/");
        String sessionId = path.substring(path.lastIndexOf('/') + 1);
        String challenge = UUID.randomUUID().toString();
        boolean[] authenticated = {false};

        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                String text = message.getData();
                if (text.equals("PING")) {
                    WebSockets.sendText("PONG", ch, null);
                    return;
                }
                if (!text.startsWith("{")) return;
                JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                String type = frame.has("type") ? frame.get("type").getAsString() : "";
                if (type.equals("HANDSHAKE_RESPONSE")) {
                    String ticket = frame.has("ticket") ? frame.get("ticket").getAsString() : "";
                    if (!supabase.isRelayTicket(ticket) || !hmac(ticket, challenge).equals(frame.get("signature").getAsString())) {
                        fail(ch, "Authentication failed");
                    } else if (isHost) {
                        authenticated[0] = true;
                        Session session = sessions.computeIfAbsent(sessionId, id -> new Session());
                        session.host = ch;
                        sendJson(ch, "HANDSHAKE_SUCCESS", null, null);
                        sendJson(ch, "ENDPOINT", "endpoint", baseUrl + "/" + sessionId);
                    } else {
                        Session session = sessions.get(sessionId);
                        if (session == null || session.host == null) {
                            fail(ch, "Session not found");
                        } else if (session.joiner != null) {
                            fail(ch, "Server is full");
                        } else {
                            authenticated[0] = true;
                            session.joiner = ch;
                            sendJson(ch, "HANDSHAKE_SUCCESS", null, null);
                        }
                    }
                } else if (authenticated[0] && type.equals("PORT_FORWARD_REQUEST")) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("type", "PORT_FORWARD_SUCCESS");
                    reply.add("ports", frame.get("ports"));
                    WebSockets.sendText(reply.toString(), ch, null);
                } else if (authenticated[0] && type.equals("UDP_PACKET")) {
                    WebSocketChannel peer = peer(sessionId, isHost);
                    if (peer != null) WebSockets.sendText(text, peer, null);
                }
            }

            @Override
            protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message) {
                try (var data = message.getData()) {
                    WebSocketChannel peer = authenticated[0] ? peer(sessionId, isHost) : null;
                    ByteBuffer copy = WebSockets.mergeBuffers(data.getResource());
                    if (peer != null) WebSockets.sendBinary(copy, peer, null);
                }
            }
        });
        channel.addCloseTask(ch -> {
            if (!authenticated[0]) return;
            Session session = sessions.get(sessionId);
            if (session == null) return;
            if (isHost && session.host == ch) {
                sessions.remove(sessionId);
                if (session.joiner != null) WebSockets.sendClose(1000, "Host left", session.joiner, null);
            } else if (!isHost && session.joiner == ch) {
                session.joiner = null;
                JsonObject left = new JsonObject();
                left.addProperty("type", "CLIENT_DISCONNECTED");
                left.addProperty("clientId", Integer.toHexString(ch.hashCode()));
                left.addProperty("remainingClients", 0);
                if (session.host != null) WebSockets.sendText(left.toString(), session.host, null);
            }
        });
        channel.resumeReceives();
        sendJson(channel, "HANDSHAKE_CHALLENGE", "challenge", challenge);
    }

    private WebSocketChannel peer(String sessionId, boolean isHost) {
        Session session = sessions.get(sessionId);
        return session == null ? null : isHost ? session.joiner : session.host;
    }

    private static void fail(WebSocketChannel channel, String message) {
        sendJson(channel, "ERROR", "message", message);
        WebSockets.sendClose(1008, message, channel, null);
    }

    private static void sendJson(WebSocketChannel channel, String type, String key, String value) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        if (key != null) frame.addProperty(key, value);
        WebSockets.sendText(frame.toString(), channel, null);
    }

    private static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
