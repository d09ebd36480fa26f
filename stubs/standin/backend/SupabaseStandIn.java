// Stand-in for the Supabase service the mod talks to (auth, PostgREST, storage, edge functions, realtime), on
// 127.0.0.1 only, state in memory. It follows the real service's conventions; the product's rules live in the mod.
package standin.backend;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

/**
 * Serves the Supabase HTTP routes and the realtime socket from in-memory maps on the loopback
 * address, and every route except public object reads and OAuth authorize needs the anon key.
 * Unlike Supabase, access and refresh tokens are random 24-byte url-safe strings held in maps, not
 * signed JWTs, so nothing can be read out of them. The session reply also gives only expires_in,
 * without the expires_at field that Supabase adds.
 */
public class SupabaseStandIn {
    private static final long TOKEN_SECONDS = 3600;

    private record User(String id, String email, String password, JsonObject metadata) {}
    private record Session(String userId, long expiresAtMillis) {}
    private record Grant(String userId, String challenge) {}
    private record Subscription(WebSocketChannel channel, String topic, String table, String column, String value) {}

    public final Database db = new Database();
    final Set<String> relayTickets = ConcurrentHashMap.newKeySet();
    private final String anonKey;
    private final Map<String, User> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> authCodes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> storage = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final List<String> resetEmails = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private Undertow server;
    private String baseUrl;

    public SupabaseStandIn(String anonKey) {
        this.anonKey = anonKey;
        db.onInsert(this::pushInsert);
    }

    public SupabaseStandIn start(int port) {
        server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(Handlers.path(this::handleHttp)
                        .addPrefixPath("/realtime/v1/websocket", Handlers.websocket(this::onRealtimeConnect)))
                .build();
        server.start();
        int bound = ((java.net.InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        baseUrl = "http://127.0.0.1:" + bound;
        System.out.println("[Backend] Supabase stand-in on " + baseUrl + " (anon key " + anonKey + ")");
        return this;
    }

    public void stop() {
        server.stop();
    }

    public String url() {
        return baseUrl;
    }

    /** The e-mail addresses a password reset was asked for, in order. */
    public List<String> resetEmails() {
        return resetEmails;
    }

    /** Whether a ticket was issued by relay-ticket (the relay checks this). */
    public boolean isRelayTicket(String ticket) {
        return relayTickets.contains(ticket);
    }

    /** The signed-in user's id for an access token still in force, else null. */
    String userFor(String accessToken) {
        Session s = accessToken == null ? null : accessTokens.get(accessToken);
        return s != null && s.expiresAtMillis > System.currentTimeMillis() ? s.userId : null;
    }

    // ---- HTTP ----

    private void handleHttp(HttpServerExchange ex) throws Exception {
        if (ex.isInIoThread()) {
            ex.dispatch(this::handleHttp);
            return;
        }
        ex.startBlocking();
        byte[] body = ex.getInputStream().readAllBytes();
        String path = ex.getRequestPath();
        String method = ex.getRequestMethod().toString();
        try {
            // Any stored key is served here, whatever its bucket, whereas Supabase serves this
            // route only for buckets marked public.
            if (path.startsWith("/storage/v1/object/public/") && method.equals("GET")) {
                serveObject(ex, path.substring("/storage/v1/object/public/".length()));
                return;
            }
            if (path.startsWith("/auth/v1/authorize")) {
                authorize(ex);
                return;
            }
            if (!anonKey.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                error(ex, 401, "No API key found in request or invalid API key");
                return;
            }
            String bearer = bearer(ex);
            String userId = userFor(bearer);
            if (bearer != null && !bearer.equals(anonKey) && userId == null) {
                error(ex, 401, "JWT expired or invalid");
                return;
            }
            if (path.startsWith("/auth/v1/")) {
                auth(ex, path.substring("/auth/v1/".length()), method, body, userId);
            } else if (path.startsWith("/rest/v1/")) {
                rest(ex, path.substring("/rest/v1/".length()), method, body);
            } else if (path.startsWith("/storage/v1/object/")) {
                storage(ex, path.substring("/storage/v1/object/".length()), method, body);
            } else if (path.startsWith("/functions/v1/")) {
                function(ex, path.substring("/functions/v1/".length()), parse(body), userId);
            } else {
                error(ex, 404, "Not found");
            }
        } catch (Exception e) {
            error(ex, 400, e.toString());
        }
    }

    private static String bearer(HttpServerExchange ex) {
        String auth = ex.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static JsonObject parse(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void json(HttpServerExchange ex, int status, JsonElement value) {
        ex.setStatusCode(status);
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        ex.getResponseSender().send(value.toString(), StandardCharsets.UTF_8);
    }

    static void error(HttpServerExchange ex, int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", status);
        body.addProperty("msg", message);
        body.addProperty("message", message);
        json(ex, status, body);
    }

    // ---- auth ----

    private void auth(HttpServerExchange ex, String route, String method, byte[] raw, String userId) {
        JsonObject body = parse(raw);
        switch (route) {
            case "signup": {
                String email = body.get("email").getAsString().toLowerCase();
                String password = body.get("password").getAsString();
                if (password.length() < 6) {
                    error(ex, 422, "Password should be at least 6 characters");
                } else if (usersByEmail.containsKey(email)) {
                    error(ex, 422, "User already registered");
                } else {
                    JsonObject metadata = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
                    User user = new User(UUID.randomUUID().toString(), email, password, metadata);
                    usersByEmail.put(email, user);
                    // No confirmation e-mail is actually sent, and nothing marks the account
                    // unconfirmed, so password sign-in works straight away.
                    System.out.println("[Backend] Signed up " + email + " (confirmation e-mail sent)");
                    json(ex, 200, userJson(user));
                }
                return;
            }
            case "token": {
                String grant = ex.getQueryParameters().get("grant_type").getFirst();
                User user = null;
                if (grant.equals("password")) {
                    User u = usersByEmail.get(body.get("email").getAsString().toLowerCase());
                    if (u != null && u.password.equals(body.get("password").getAsString())) user = u;
                } else if (grant.equals("refresh_token")) {
                    String id = refreshTokens.remove(body.get("refresh_token").getAsString());
                    user = id == null ? null : byId(id);
                } else if (grant.equals("pkce")) {
                    Grant g = authCodes.remove(body.get("auth_code").getAsString());
                    if (g != null && g.challenge.equals(s256(body.get("code_verifier").getAsString()))) user = byId(g.userId);
                }
                if (user == null) {
                    JsonObject err = new JsonObject();
                    err.addProperty("error", "invalid_grant");
                    err.addProperty("error_description", grant.equals("password") ? "Invalid login credentials" : "Invalid or expired grant");
                    json(ex, 400, err);
                } else {
                    json(ex, 200, session(user));
                }
                return;
            }
            case "user":
                if (userId == null) error(ex, 401, "Invalid token: no signed-in user");
                else json(ex, 200, userJson(byId(userId)));
                return;
            case "recover":
                // Nothing is sent: the address is only appended to resetEmails, whether or not a
                // user has it.
                resetEmails.add(body.get("email").getAsString());
                System.out.println("[Backend] Password reset e-mail to " + body.get("email").getAsString());
                json(ex, 200, new JsonObject());
                return;
            default:
                error(ex, 404, "Not found");
        }
    }

    /** A plain sign-in stand-in for an OAuth provider: one account per provider, signed in at once. */
    private void authorize(HttpServerExchange ex) {
        Map<String, Deque<String>> q = ex.getQueryParameters();
        String provider = q.get("provider").getFirst();
        String email = "player@" + provider + ".standin.example";
        // No provider is ever contacted and any provider name is accepted, whereas Supabase
        // redirects the browser to the provider's own sign-in page before it issues a code.
        User user = usersByEmail.computeIfAbsent(email, e -> new User(UUID.randomUUID().toString(), e, UUID.randomUUID().toString(), new JsonObject()));
        String code = UUID.randomUUID().toString();
        authCodes.put(code, new Grant(user.id, q.get("code_challenge").getFirst()));
        String redirect = q.get("redirect_to").getFirst();
        ex.setStatusCode(302);
        ex.getResponseHeaders().put(Headers.LOCATION, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
        ex.endExchange();
    }

    private User byId(String id) {
        return usersByEmail.values().stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Only these four fields are returned, while the user object that Supabase returns carries
     * more, such as app_metadata and created_at.
     */
    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("email", user.email);
        json.addProperty("aud", "authenticated");
        json.add("user_metadata", user.metadata);
        return json;
    }

    private JsonObject session(User user) {
        String access = token();
        String refresh = token();
        accessTokens.put(access, new Session(user.id, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        refreshTokens.put(refresh, user.id);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", access);
        json.addProperty("token_type", "bearer");
        json.addProperty("expires_in", TOKEN_SECONDS);
        json.addProperty("refresh_token", refresh);
        json.add("user", userJson(user));
        return json;
    }

    /** Makes an access token run out now (as the clock would after expires_in). */
    public void expire(String accessToken) {
        accessTokens.computeIfPresent(accessToken, (t, s) -> new Session(s.userId, 0));
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- REST (PostgREST) ----

    private void rest(HttpServerExchange ex, String table, String method, byte[] raw) {
        Map<String, Deque<String>> q = ex.getQueryParameters();
        String prefer = String.valueOf(ex.getRequestHeaders().getFirst("Prefer"));
        boolean representation = prefer.contains("return=representation");
        String select = q.containsKey("select") ? q.get("select").getFirst() : "*";
        switch (method) {
            case "GET": {
                JsonArray rows = db.select(table, q);
                if (prefer.contains("count=exact")) {
                    int total = db.count(table, q);
                    ex.getResponseHeaders().put(HttpString.tryFromString("Content-Range"),
                            rows.size() == 0 ? "*/" + total : offset(q) + "-" + (offset(q) + rows.size() - 1) + "/" + total);
                }
                json(ex, 200, rows);
                return;
            }
            case "POST": {
                List<String> conflict = prefer.contains("resolution=")
                        ? List.of((q.containsKey("on_conflict") ? q.get("on_conflict").getFirst() : "id").split(",")) : null;
                JsonArray rows = db.insert(table, JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)), conflict,
                        prefer.contains("merge-duplicates"), select);
                reply(ex, 201, representation, rows);
                return;
            }
            case "PATCH":
                reply(ex, 200, representation, db.update(table, q, parse(raw)));
                return;
            case "DELETE":
                reply(ex, 200, representation, db.delete(table, q));
                return;
            default:
                error(ex, 405, "Method not allowed");
        }
    }

    private static int offset(Map<String, Deque<String>> q) {
        return q.containsKey("offset") ? Integer.parseInt(q.get("offset").getFirst()) : 0;
    }

    private static void reply(HttpServerExchange ex, int status, boolean representation, JsonArray rows) {
        if (representation) {
            json(ex, status, rows);
        } else {
            ex.setStatusCode(status == 200 ? 204 : status);
            ex.endExchange();
        }
    }

    // ---- storage ----

    private void storage(HttpServerExchange ex, String key, String method, byte[] body) {
        switch (method) {
            case "POST":
            case "PUT": {
                // An existing key is overwritten on every upload, whereas Supabase rejects an
                // upload to an existing path unless upsert is asked for.
                storage.put(key, body);
                JsonObject out = new JsonObject();
                out.addProperty("Key", key);
                json(ex, 200, out);
                return;
            }
            case "GET":
                serveObject(ex, key);
                return;
            case "DELETE":
                if (storage.remove(key) == null) error(ex, 404, "Object not found");
                else json(ex, 200, new JsonObject());
                return;
            default:
                error(ex, 405, "Method not allowed");
        }
    }

    private void serveObject(HttpServerExchange ex, String key) {
        byte[] data = storage.get(key);
        if (data == null) {
            error(ex, 404, "Object not found");
            return;
        }
        // Every object is served as application/octet-stream, whereas Supabase returns the content
        // type recorded at upload.
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/octet-stream");
        ex.getResponseSender().send(ByteBuffer.wrap(data));
    }

    /** A stored object by bucket/path, or null. */
    public byte[] object(String key) {
        return storage.get(key);
    }

    // ---- edge functions ----

    private void function(HttpServerExchange ex, String name, JsonObject body, String userId) {
        if (userId == null) {
            error(ex, 401, "Sign in required");
            return;
        }
        if (name.equals("relay-ticket")) {
            String ticket = token();
            relayTickets.add(ticket);
            JsonObject out = new JsonObject();
            out.addProperty("ticket", ticket);
            json(ex, 200, out);
        } else if (name.equals("scan-world")) {
            JsonObject world = db.findById("worlds", body.get("world_id").getAsString());
            if (world == null) {
                error(ex, 404, "World not found");
                return;
            }
            JsonObject changes = WorldScan.scan(world, this::object);
            db.update("worlds", Map.of("id", new java.util.ArrayDeque<>(List.of("eq." + world.get("id").getAsString()))), changes);
            db.insert("world_notifications", WorldScan.notification(world, changes), null, false, "*");
            json(ex, 200, changes);
        } else {
            error(ex, 404, "Function not found");
        }
    }

    // ---- realtime (Phoenix channels) ----

    private void onRealtimeConnect(io.undertow.websockets.spi.WebSocketHttpExchange exchange, WebSocketChannel channel) {
        String query = exchange.getQueryString();
        if (query == null || !query.contains("apikey=" + anonKey)) {
            WebSockets.sendClose(1008, "invalid apikey", channel, null);
            return;
        }
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                JsonObject frame = JsonParser.parseString(message.getData()).getAsJsonObject();
                String topic = frame.get("topic").getAsString();
                String event = frame.get("event").getAsString();
                // The join payload, where Supabase clients put their postgres_changes config, is
                // ignored here, so the table and filter come only from the topic string.
                if (event.equals("phx_join")) subscribe(ch, topic);
                if (event.equals("phx_leave")) subscriptions.removeIf(s -> s.channel == ch && s.topic.equals(topic));
                JsonObject payload = new JsonObject();
                payload.addProperty("status", "ok");
                payload.add("response", new JsonObject());
                send(ch, topic, "phx_reply", payload, frame.has("ref") ? frame.get("ref").getAsString() : null);
            }
        });
        channel.addCloseTask(ch -> subscriptions.removeIf(s -> s.channel == ch));
        channel.resumeReceives();
    }

    /** Topic "realtime:public:TABLE[:COLUMN=eq.VALUE]". */
    private void subscribe(WebSocketChannel channel, String topic) {
        String[] parts = topic.split(":", 4);
        if (parts.length < 3 || !parts[0].equals("realtime")) return;
        String column = null;
        String value = null;
        if (parts.length == 4 && parts[3].contains("=eq.")) {
            column = parts[3].substring(0, parts[3].indexOf('='));
            value = parts[3].substring(parts[3].indexOf("=eq.") + 4);
        }
        subscriptions.add(new Subscription(channel, topic, parts[2], column, value));
    }

    /**
     * Only inserts are pushed, and only an eq filter taken from the topic is applied, whereas
     * Supabase can also send UPDATE and DELETE changes.
     */
    private void pushInsert(String table, JsonObject row) {
        for (Subscription s : subscriptions) {
            if (!s.table.equals(table)) continue;
            if (s.column != null && (!row.has(s.column) || !row.get(s.column).getAsString().equals(s.value))) continue;
            JsonObject data = new JsonObject();
            data.addProperty("type", "INSERT");
            data.addProperty("table", table);
            data.addProperty("schema", "public");
            data.add("record", row);
            JsonObject payload = new JsonObject();
            payload.add("data", data);
            payload.add("ids", new JsonArray());
            send(s.channel, s.topic, "postgres_changes", payload, null);
        }
    }

    private static void send(WebSocketChannel channel, String topic, String event, JsonObject payload, String ref) {
        JsonObject frame = new JsonObject();
        frame.addProperty("topic", topic);
        frame.addProperty("event", event);
        frame.add("payload", payload);
        frame.addProperty("ref", ref);
        WebSockets.sendText(frame.toString(), channel, null);
    }
}
