/*
 * Wraps the Supabase REST, auth, storage and function endpoints behind methods that mostly report
 * failure as false, null or an error field instead of throwing. Data requests go through send,
 * which attaches the anon key and the bearer from bearer(). On a 401 for a user token, send calls
 * refreshSession and repeats the request once. call turns non-2xx answers into BackendException
 * using errorText and strips JSON nulls, and rows expects an array. The session (access token,
 * refresh token, user id) lives in TunnelConfig: storeSession and signInWithOAuth write it, and
 * bearer() and me() read it on every request.
 */
package org.braretec.tunnelyrefab.auth;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.Message;

/**
 * Talks to the Supabase backend: auth, profiles, friends, servers, invites, messages and relay tickets.
 * Requests carry the anon key and the user's token; an expired token is refreshed once with the stored
 * refresh token. Rows are handed over without null-valued fields.
 */
public class SupabaseClient {
    /**
     * Used as the content type of every JSON body, including the empty bodies that request adds.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client shared by all instances, so connections are pooled. A call that waits more than
     * 30 seconds for data fails with an IOException.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * PostgREST select that returns all server columns and embeds the host's minecraft_name under
     * "host", joined through host_id.
     */
    private static final String HOST_EMBED = "*,host:user_profiles!host_id(minecraft_name)";

    /**
     * Fetched once, but every token and id is read from it per request, so sessions written by
     * storeSession apply to the very next call.
     */
    private final TunnelConfig config = TunnelConfig.getInstance();

    // ---- results ----

    public static class AuthResult {
        /**
         * success goes with a non-null userId, and failure with a non-null error.
         */
        public final boolean success;
        public final String userId;
        public final String error;

        private AuthResult(boolean success, String userId, String error) {
            this.success = success;
            this.userId = userId;
            this.error = error;
        }

        static AuthResult ok(String userId) {
            return new AuthResult(true, userId, null);
        }

        static AuthResult fail(String error) {
            return new AuthResult(false, null, error);
        }
    }

    /** A list of rows as JSON array text (non-null on success), or a readable error. */
    public static class ListResult {
        /**
         * On success data is the JSON array text of the rows; on failure data is null and error
         * explains why.
         */
        public final boolean success;
        public final String data;
        public final String error;

        ListResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }

    public static class FriendListResult extends ListResult {
        /**
         * success is derived from rows alone: it is true exactly when rows is non-null, and error
         * is kept as given.
         */
        FriendListResult(JsonArray rows, String error) {
            super(rows != null, rows != null ? rows.toString() : null, error);
        }
    }

    public static class ServerListResult extends ListResult {
        ServerListResult(JsonArray rows, String error) {
            super(rows != null, rows != null ? rows.toString() : null, error);
        }
    }

    public static class InviteListResult extends ListResult {
        InviteListResult(JsonArray rows, String error) {
            super(rows != null, rows != null ? rows.toString() : null, error);
        }
    }

    public static class MessagesResult extends ListResult {
        MessagesResult(JsonArray rows, String error) {
            super(rows != null, rows != null ? rows.toString() : null, error);
        }
    }

    /** A request the backend refused, with its reason as a readable sentence. */
    private static class BackendException extends IOException {
        /**
         * Extending IOException lets write and the getters catch it with other I/O failures. The
         * auth methods catch it first so the backend's sentence is shown without a prefix.
         */
        BackendException(String message) {
            super(message);
        }
    }

    // ---- HTTP ----

    private Request.Builder request(String pathAndQuery, String method, String jsonBody, String bearer) {
        RequestBody body = jsonBody == null ? null : RequestBody.create(jsonBody, JSON);
        // A POST or PATCH without a body still gets an empty JSON body, because OkHttp refuses
        // those methods with a null body. GET and DELETE must stay body-less.
        if (body == null && !method.equals("GET") && !method.equals("DELETE")) {
            body = RequestBody.create("", JSON);
        }
        return new Request.Builder()
                .url(config.getSupabaseUrl() + pathAndQuery)
                .header("apikey", config.getSupabaseAnonKey())
                .header("Authorization", "Bearer " + bearer)
                .method(method, body);
    }

    /**
     * With no stored session, requests go out with the anon key as bearer, that is, as an
     * anonymous caller.
     */
    private String bearer() {
        String jwt = config.getUserJwtToken();
        return jwt == null || jwt.isEmpty() ? config.getSupabaseAnonKey() : jwt;
    }

    private Response send(String pathAndQuery, String method, String jsonBody, String prefer) throws IOException {
        String token = bearer();
        Request.Builder builder = request(pathAndQuery, method, jsonBody, token);
        if (prefer != null) builder.header("Prefer", prefer);
        Response response = HTTP.newCall(builder.build()).execute();
        // Retries only on 401, only when a user token was used (the anon key cannot be refreshed),
        // and at most once. refreshSession also returns true when another thread already replaced
        // the token, so the retry reads bearer() again instead of reusing token.
        if (response.code() == 401 && !token.equals(config.getSupabaseAnonKey()) && refreshSession(token)) {
            // The rejected response is closed before the retry so its connection is released; the
            // caller closes only the returned one.
            response.close();
            builder = request(pathAndQuery, method, jsonBody, bearer());
            // The builder was rebuilt, so the Prefer header has to be added again or PATCH/POST
            // options would be lost on retry.
            if (prefer != null) builder.header("Prefer", prefer);
            response = HTTP.newCall(builder.build()).execute();
        }
        return response;
    }

    /**
     * Make a request with the apikey and the user's token. The caller closes the response.
     */
    public Response makeAuthenticatedRequest(String pathAndQuery, String method, String jsonBody) throws IOException {
        // Includes send's single refresh-and-retry on 401; the returned response may still be
        // unsuccessful.
        return send(pathAndQuery, method, jsonBody, null);
    }

    /** Sends the request and returns its JSON answer (rows without nulls), or throws with the backend's reason. */
    public JsonElement call(String pathAndQuery, String method, JsonElement body, String prefer) throws IOException {
        // The body is read fully inside try-with-resources, so the response is closed both on
        // return and on throw.
        try (Response response = send(pathAndQuery, method, body == null ? null : body.toString(), prefer)) {
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new BackendException(errorText(response.code(), text));
            }
            // An empty body, such as a write answered without return=representation, becomes an
            // empty array, so rows() and write callers still get valid JSON.
            return text.isEmpty() ? new JsonArray() : withoutNulls(JsonParser.parseString(text));
        }
    }

    /**
     * Throws an IllegalStateException, not an IOException, if the answer is a JSON object rather
     * than an array.
     */
    public JsonArray rows(String pathAndQuery) throws IOException {
        return call(pathAndQuery, "GET", null, null).getAsJsonArray();
    }

    /**
     * Only IOException, including BackendException, is turned into a logged false; other runtime
     * exceptions from parsing reach the caller.
     */
    private boolean write(String pathAndQuery, String method, JsonObject body, String prefer) {
        try {
            call(pathAndQuery, method, body, prefer);
            return true;
        } catch (IOException e) {
            System.err.println("[Tunnely] " + method + " " + pathAndQuery + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Store a file in a storage bucket; returns its public URL.
     */
    public String uploadFile(String bucket, String path, Path file, String contentType) throws IOException {
        // Sent directly rather than through send, so an expired token is not refreshed here.
        // x-upsert makes the upload overwrite an existing object at the same path.
        Request request = new Request.Builder()
                .url(config.getSupabaseUrl() + "/storage/v1/object/" + bucket + "/" + path)
                .header("apikey", config.getSupabaseAnonKey())
                .header("Authorization", "Bearer " + bearer())
                .header("x-upsert", "true")
                .post(RequestBody.create(file.toFile(), MediaType.get(contentType)))
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new BackendException(errorText(response.code(), response.body() != null ? response.body().string() : ""));
            }
        }
        // The URL is assembled from bucket and path, not read from the answer.
        return config.getSupabaseUrl() + "/storage/v1/object/public/" + bucket + "/" + path;
    }

    private boolean upsert(String table, JsonObject row) {
        // on_conflict=id with merge-duplicates inserts a new row or updates the existing row with
        // that id, changing only the columns sent. For example, uploadPublicKey's {id, public_key}
        // leaves minecraft_name as it was.
        return write("/rest/v1/" + table + "?on_conflict=id", "POST", row, "resolution=merge-duplicates");
    }

    private static String errorText(int code, String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // The first key present with a primitive value wins. For example,
            // {"error":"invalid_grant","error_description":"Invalid login credentials"} yields
            // "Invalid login credentials".
            for (String key : new String[]{"error_description", "msg", "message", "error"}) {
                if (json.has(key) && json.get(key).isJsonPrimitive()) return json.get(key).getAsString();
            }
        } catch (Exception ignored) {
            // not JSON
        }
        // Used for non-JSON bodies, non-object JSON, or objects without any of the keys, e.g.
        // "Server error (HTTP 502)".
        return "Server error (HTTP " + code + ")";
    }

    /**
     * Recursively drops nulls from objects and arrays, e.g. {"a":null,"b":[1,null]} becomes
     * {"b":[1]}. Callers therefore test fields with has() instead of isJsonNull().
     */
    private static JsonElement withoutNulls(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject clean = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonNull()) clean.add(entry.getKey(), withoutNulls(entry.getValue()));
            }
            return clean;
        }
        if (element.isJsonArray()) {
            JsonArray clean = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                if (!item.isJsonNull()) clean.add(withoutNulls(item));
            }
            return clean;
        }
        return element;
    }

    private static String enc(String value) {
        // Form encoding with UTF-8, so a space becomes "+" and reserved characters become %XX.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A LIKE pattern that matches the text itself (no wildcards). */
    private static String likeLiteral(String text) {
        // Backslash is escaped first so the backslashes added by later replacements are not
        // doubled again. * is escaped because PostgREST treats it as a wildcard in like/ilike. For
        // example, "a_b*" becomes "a\_b\*".
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("*", "\\*");
    }

    private static String now() {
        // ISO-8601 in UTC with a trailing Z, the form stored in the timestamp columns.
        return Instant.now().toString();
    }

    private String me() {
        // Null until a session has been stored; most queries below paste it into filters as is.
        return config.getSupabaseUserId();
    }

    // ---- auth ----

    /**
     * Sign in with e-mail and password; the session is stored.
     */
    public AuthResult signInWithPassword(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        // The anon key is the bearer here, and on success the session is saved and the profile
        // e-mail is upserted.
        return startSession("/auth/v1/token?grant_type=password", body);
    }

    /**
     * Create an account; nothing is stored (the user confirms the e-mail, then signs in).
     */
    public AuthResult signUp(String email, String password, String player) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        JsonObject data = new JsonObject();
        data.addProperty("player", player);
        body.add("data", data);
        try {
            // Sent with the anon key; a success here means only that the account exists, since no
            // session is stored.
            JsonObject json = authCall("/auth/v1/signup", "POST", body, config.getSupabaseAnonKey());
            // Accepts both answer shapes: the user wrapped under "user" or the user object at the
            // top level.
            JsonObject user = json.has("user") ? json.getAsJsonObject("user") : json;
            return AuthResult.ok(user.get("id").getAsString());
        } catch (BackendException e) {
            return AuthResult.fail(e.getMessage());
        } catch (Exception e) {
            return AuthResult.fail("Registration failed: " + e.getMessage());
        }
    }

    public AuthResult exchangeCodeForToken(String code, String redirectUri) {
        JsonObject body = new JsonObject();
        body.addProperty("auth_code", code);
        // This must be the verifier whose challenge went into the authorize URL, that is, the one
        // from the latest OAuthHelper.startMicrosoftOAuth.
        body.addProperty("code_verifier", OAuthHelper.codeVerifier);
        return startSession("/auth/v1/token?grant_type=pkce", body);
    }

    public AuthResult signInWithOAuth(String accessToken) {
        try {
            // The token is checked against /auth/v1/user before anything is stored, so a rejected
            // token leaves the config unchanged.
            JsonObject user = authCall("/auth/v1/user", "GET", null, accessToken);
            // Only the access token and user id are written; the refresh token in the config is
            // left as it was.
            config.setUserJwtToken(accessToken);
            config.setSupabaseUserId(user.get("id").getAsString());
            saveEmail(user);
            return AuthResult.ok(user.get("id").getAsString());
        } catch (BackendException e) {
            return AuthResult.fail(e.getMessage());
        } catch (Exception e) {
            return AuthResult.fail("Sign-in failed: " + e.getMessage());
        }
    }

    private AuthResult startSession(String path, JsonObject body) {
        try {
            // Stores the session before the e-mail upsert, because that upsert authenticates with
            // the new token. A failed upsert is only logged and does not fail the sign-in.
            JsonObject user = storeSession(authCall(path, "POST", body, config.getSupabaseAnonKey()));
            saveEmail(user);
            return AuthResult.ok(user.get("id").getAsString());
        } catch (BackendException e) {
            return AuthResult.fail(e.getMessage());
        } catch (Exception e) {
            return AuthResult.fail("Sign-in failed: " + e.getMessage());
        }
    }

    /** An auth request with the given bearer (no refresh); its JSON answer, or the backend's reason. */
    private JsonObject authCall(String path, String method, JsonObject body, String bearer) throws IOException {
        // Uses request() but not send, so there is no refresh retry and the bearer is exactly the
        // one passed. Unlike call, nulls are kept and the answer must be an object.
        try (Response response = HTTP.newCall(request(path, method, body == null ? null : body.toString(), bearer).build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new BackendException(errorText(response.code(), text));
            }
            return JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private JsonObject storeSession(JsonObject session) {
        // A missing access_token, refresh_token or user id throws here, and the callers report
        // that as a failed sign-in.
        JsonObject user = session.getAsJsonObject("user");
        config.setUserJwtToken(session.get("access_token").getAsString());
        config.setRefreshToken(session.get("refresh_token").getAsString());
        config.setSupabaseUserId(user.get("id").getAsString());
        return user;
    }

    /** The profile row carries the e-mail so friends can invite by it. */
    private void saveEmail(JsonObject user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", user.get("id").getAsString());
        // The e-mail is copied only when present; the upsert then leaves any stored e-mail
        // untouched.
        if (user.has("email")) profile.addProperty("email", user.get("email").getAsString());
        upsert("user_profiles", profile);
    }

    /**
     * Swap the refresh token for a new session. Returns false if the user must sign in again.
     */
    private boolean refreshSession(String expiredToken) {
        // Locking on the class makes concurrent 401s from any instance refresh one at a time, so a
        // refresh token is spent only once.
        synchronized (SupabaseClient.class) {
            // If the stored token no longer equals the rejected one, another request already
            // refreshed it, and the caller can retry with the current bearer.
            if (!expiredToken.equals(config.getUserJwtToken())) {
                return true; // another request refreshed it meanwhile
            }
            String refreshToken = config.getRefreshToken();
            if (refreshToken == null || refreshToken.isEmpty()) {
                return false;
            }
            JsonObject body = new JsonObject();
            body.addProperty("refresh_token", refreshToken);
            try {
                // The refresh call authenticates with the anon key; storeSession replaces both
                // tokens and the user id.
                storeSession(authCall("/auth/v1/token?grant_type=refresh_token", "POST", body, config.getSupabaseAnonKey()));
                System.out.println("[Tunnely] Session refreshed");
                return true;
            } catch (Exception e) {
                // Any failure, including a missing field in the answer, means the user must sign
                // in again.
                System.err.println("[Tunnely] Session refresh failed: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * True when there is no session, or it has expired and can't be refreshed.
     */
    public boolean needsLogin() {
        String jwt = config.getUserJwtToken();
        if (jwt == null || jwt.isEmpty()) {
            return true;
        }
        // Going through send means an expired token gets one refresh attempt before the check
        // fails. Any non-2xx answer or error counts as needing login.
        try (Response response = send("/auth/v1/user", "GET", null, null)) {
            return !response.isSuccessful();
        } catch (Exception e) {
            System.err.println("[Tunnely] Session check failed: " + e.getMessage());
            return true;
        }
    }

    public boolean requestPasswordReset(String email) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        // Sent through write with the current bearer; false means the backend refused it or the
        // request failed.
        return write("/auth/v1/recover", "POST", body, null);
    }

    public boolean recordTosAcceptance(String version) {
        JsonObject row = new JsonObject();
        // me() is null before sign-in, which puts a JSON null user_id into the row.
        row.addProperty("user_id", me());
        row.addProperty("tos_version", version);
        return write("/rest/v1/tos_acceptances", "POST", row, null);
    }

    // ---- profiles ----

    public JsonObject getOwnProfile() {
        if (me() == null) return null;
        try {
            JsonArray rows = rows("/rest/v1/user_profiles?id=eq." + me() + "&select=*");
            // Null covers three cases: no session, no row and a failed request.
            return rows.size() > 0 ? rows.get(0).getAsJsonObject() : null;
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not load profile: " + e.getMessage());
            return null;
        }
    }

    public boolean isUsernameAvailable(String name) {
        try {
            // ilike on an escaped literal is a case-insensitive exact match, so "Steve" finds
            // "steve". The caller's own row is excluded, so keeping one's current name counts as
            // available.
            String query = "/rest/v1/user_profiles?select=id&minecraft_name=ilike." + enc(likeLiteral(name));
            if (me() != null) query += "&id=neq." + me();
            return rows(query).size() == 0;
        } catch (Exception e) {
            System.err.println("[Tunnely] Username check failed: " + e.getMessage());
            // An error reports the name as taken, so a failed check never lets a name through.
            return false;
        }
    }

    public boolean createOrUpdateProfile(String userId, String minecraftName, String minecraftUuid) {
        JsonObject row = new JsonObject();
        row.addProperty("id", userId);
        row.addProperty("minecraft_name", minecraftName);
        row.addProperty("minecraft_uuid", minecraftUuid);
        // Upsert by id, so calling it again changes only the name and uuid columns of the same
        // row.
        return upsert("user_profiles", row);
    }

    public boolean uploadPublicKey(String publicKey) {
        JsonObject row = new JsonObject();
        row.addProperty("id", me());
        row.addProperty("public_key", publicKey);
        return upsert("user_profiles", row);
    }

    public String fetchPublicKey(String userId) {
        try {
            JsonArray rows = rows("/rest/v1/user_profiles?select=public_key&id=eq." + userId);
            // withoutNulls removes a null public_key, so has() is false both for a missing row
            // field and for an empty key.
            if (rows.size() > 0 && rows.get(0).getAsJsonObject().has("public_key")) {
                return rows.get(0).getAsJsonObject().get("public_key").getAsString();
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not fetch public key: " + e.getMessage());
        }
        return null;
    }

    public boolean updatePresence() {
        JsonObject row = new JsonObject();
        row.addProperty("last_seen", now());
        // PATCH filtered to the caller's own row; nothing changes if me() matches no row.
        return write("/rest/v1/user_profiles?id=eq." + me(), "PATCH", row, null);
    }

    // ---- friends ----

    public FriendListResult getFriends() {
        // Accepted rows where the caller is on either side; the other user's profile goes under
        // "friend".
        return friendList("status=eq.accepted&or=(user_id.eq." + me() + ",friend_id.eq." + me() + ")", "friend");
    }

    public FriendListResult getPendingFriendRequests() {
        // Incoming requests: the caller is friend_id, so the other side is the requester.
        return friendList("status=eq.pending&friend_id=eq." + me(), "requester");
    }

    public FriendListResult getOutgoingFriendRequests() {
        return friendList("status=eq.pending&user_id=eq." + me(), "friend");
    }

    /**
     * Friendship rows with the other user's profile under {@code key} and their e-mail as friend_email.
     */
    private FriendListResult friendList(String filter, String key) {
        try {
            // Two queries: the friendship rows first, then one profile query for all other ids
            // through in.(...), merged in memory by id.
            JsonArray rows = rows("/rest/v1/friendships?select=*&order=created_at.asc&" + filter);
            List<String> others = new ArrayList<>();
            for (JsonElement row : rows) others.add(otherUser(row.getAsJsonObject()));
            Map<String, JsonObject> profiles = new HashMap<>();
            if (!others.isEmpty()) {
                for (JsonElement p : rows("/rest/v1/user_profiles?select=id,minecraft_name,last_seen,email&id=in.(" + String.join(",", others) + ")")) {
                    profiles.put(p.getAsJsonObject().get("id").getAsString(), p.getAsJsonObject());
                }
            }
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                JsonObject profile = profiles.get(otherUser(row));
                // A row whose profile was not returned stays in the result, just without the embed
                // or friend_email.
                if (profile == null) continue;
                JsonObject embed = new JsonObject();
                if (profile.has("minecraft_name")) embed.add("minecraft_name", profile.get("minecraft_name"));
                if (profile.has("last_seen")) embed.add("last_seen", profile.get("last_seen"));
                row.add(key, embed);
                if (profile.has("email")) row.add("friend_email", profile.get("email"));
            }
            return new FriendListResult(rows, null);
        } catch (Exception e) {
            return new FriendListResult(null, "Could not load friends: " + e.getMessage());
        }
    }

    private String otherUser(JsonObject friendship) {
        String userId = friendship.get("user_id").getAsString();
        // The friendship queries only return rows with me() on one side, so anything not the
        // caller's user_id is the other person.
        return userId.equals(me()) ? friendship.get("friend_id").getAsString() : userId;
    }

    public boolean sendFriendRequestByUsername(String username) {
        try {
            // Case-insensitive exact match; if several profiles match, the first row returned is
            // used.
            JsonArray found = rows("/rest/v1/user_profiles?select=id&minecraft_name=ilike." + enc(likeLiteral(username)));
            if (found.size() == 0) return false;
            String friendId = found.get(0).getAsJsonObject().get("id").getAsString();
            // Returns false for an unknown name, for the caller's own name, for any existing
            // friendship in either direction whatever its status, and for a failed insert.
            if (friendId.equals(me())) return false;
            // Matches a row in either direction, e.g. A→B or B→A, so a second request can never
            // duplicate a pair.
            String either = "or=(and(user_id.eq." + me() + ",friend_id.eq." + friendId + "),and(user_id.eq." + friendId + ",friend_id.eq." + me() + "))";
            if (rows("/rest/v1/friendships?select=id&" + either).size() > 0) return false;
            JsonObject row = new JsonObject();
            row.addProperty("user_id", me());
            row.addProperty("friend_id", friendId);
            row.addProperty("status", "pending");
            return write("/rest/v1/friendships", "POST", row, null);
        } catch (Exception e) {
            System.err.println("[Tunnely] Friend request failed: " + e.getMessage());
            return false;
        }
    }

    public boolean acceptFriendRequest(String friendshipId) {
        JsonObject row = new JsonObject();
        row.addProperty("status", "accepted");
        // Only the status changes; who may accept is up to the backend's row rules.
        return write("/rest/v1/friendships?id=eq." + friendshipId, "PATCH", row, null);
    }

    public boolean rejectFriendRequest(String friendshipId) {
        // Rejecting and cancelling both delete the row, so the other side can send a new request
        // afterwards.
        return removeFriend(friendshipId);
    }

    public boolean cancelFriendRequest(String friendshipId) {
        return removeFriend(friendshipId);
    }

    /** Deletes the friendship row, whatever its status. */
    public boolean removeFriend(String friendshipId) {
        return write("/rest/v1/friendships?id=eq." + friendshipId, "DELETE", null, null);
    }

    // ---- servers ----

    /**
     * Active servers of accepted friends (public or friends only), and those I hold an accepted invite to.
     */
    public ServerListResult getFriendServers() {
        try {
            List<String> friendIds = new ArrayList<>();
            // Ids of every accepted friend, whichever side of the friendship the caller is on.
            for (JsonElement row : rows("/rest/v1/friendships?select=user_id,friend_id&status=eq.accepted&or=(user_id.eq." + me() + ",friend_id.eq." + me() + ")")) {
                friendIds.add(otherUser(row.getAsJsonObject()));
            }
            List<String> invitedIds = new ArrayList<>();
            for (JsonElement row : rows("/rest/v1/invites?select=server_id&status=eq.accepted&invitee_id=eq." + me())) {
                invitedIds.add(row.getAsJsonObject().get("server_id").getAsString());
            }
            Map<String, JsonElement> servers = new LinkedHashMap<>();
            if (!friendIds.isEmpty()) {
                // Friends' active servers that are public or friends_only; other visibilities
                // appear only through an invite.
                for (JsonElement s : rows("/rest/v1/servers?select=" + HOST_EMBED + "&is_active=eq.true&visibility=in.(public,friends_only)&host_id=in.(" + String.join(",", friendIds) + ")")) {
                    servers.put(s.getAsJsonObject().get("id").getAsString(), s);
                }
            }
            if (!invitedIds.isEmpty()) {
                // Invited servers are fetched regardless of visibility, as long as they are
                // active.
                for (JsonElement s : rows("/rest/v1/servers?select=" + HOST_EMBED + "&is_active=eq.true&id=in.(" + String.join(",", invitedIds) + ")")) {
                    // Keyed by id, so a server that is both a friend's and an invite appears once,
                    // at its first position, with the later row.
                    servers.put(s.getAsJsonObject().get("id").getAsString(), s);
                }
            }
            JsonArray result = new JsonArray();
            servers.values().forEach(result::add);
            return new ServerListResult(result, null);
        } catch (Exception e) {
            return new ServerListResult(null, "Could not load servers: " + e.getMessage());
        }
    }

    public ServerListResult getPublicServers() {
        try {
            // Newest first; the host name comes from HOST_EMBED.
            return new ServerListResult(rows("/rest/v1/servers?select=" + HOST_EMBED + "&is_active=eq.true&visibility=eq.public&order=created_at.desc"), null);
        } catch (Exception e) {
            return new ServerListResult(null, "Could not load public servers: " + e.getMessage());
        }
    }

    public boolean updateServerHeartbeat(String serverId, int currentPlayers, int maxPlayers) {
        JsonObject row = new JsonObject();
        row.addProperty("current_players", currentPlayers);
        row.addProperty("max_players", maxPlayers);
        // Stamped with the client clock, not the server's.
        row.addProperty("last_heartbeat", now());
        return write("/rest/v1/servers?id=eq." + serverId, "PATCH", row, null);
    }

    public boolean markServerInactive(String serverId) {
        JsonObject row = new JsonObject();
        row.addProperty("is_active", false);
        row.addProperty("current_players", 0);
        // Also zeroes the player count, so lists do not show stale numbers for a stopped server.
        return write("/rest/v1/servers?id=eq." + serverId, "PATCH", row, null);
    }

    public String generateRelayConnectionTicket(String challenge) {
        JsonObject body = new JsonObject();
        body.addProperty("challenge", challenge);
        try {
            // Calls a Supabase function through send, so the token may be refreshed. A missing
            // "ticket" or any error gives null.
            return call("/functions/v1/relay-ticket", "POST", body, null).getAsJsonObject().get("ticket").getAsString();
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not get a relay ticket: " + e.getMessage());
            return null;
        }
    }

    // ---- invites ----

    public boolean sendInvite(String serverId, String email) {
        try {
            // Only users whose profile carries this exact e-mail can be invited; saveEmail is what
            // writes it.
            JsonArray found = rows("/rest/v1/user_profiles?select=id&email=eq." + enc(email));
            if (found.size() == 0) return false;
            JsonObject row = new JsonObject();
            row.addProperty("server_id", serverId);
            row.addProperty("inviter_id", me());
            row.addProperty("invitee_email", email);
            // The first matching profile becomes the invitee; the e-mail is stored alongside it.
            row.addProperty("invitee_id", found.get(0).getAsJsonObject().get("id").getAsString());
            row.addProperty("status", "pending");
            return write("/rest/v1/invites", "POST", row, null);
        } catch (Exception e) {
            System.err.println("[Tunnely] Invite failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Pending invites to me as {id, inviter_name, server_name}.
     */
    public InviteListResult getPendingInvites() {
        try {
            // Embeds the inviter's name and the server's name through their foreign keys, then
            // flattens them.
            JsonArray rows = rows("/rest/v1/invites?select=id,inviter:user_profiles!inviter_id(minecraft_name),server:servers!server_id(server_name)"
                    + "&status=eq.pending&invitee_id=eq." + me() + "&order=created_at.desc");
            JsonArray flat = new JsonArray();
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                JsonObject invite = new JsonObject();
                invite.add("id", row.get("id"));
                // withoutNulls removed null embeds, so a missing inviter or server just leaves
                // that field out.
                if (row.has("inviter") && row.getAsJsonObject("inviter").has("minecraft_name")) {
                    invite.add("inviter_name", row.getAsJsonObject("inviter").get("minecraft_name"));
                }
                if (row.has("server") && row.getAsJsonObject("server").has("server_name")) {
                    invite.add("server_name", row.getAsJsonObject("server").get("server_name"));
                }
                flat.add(invite);
            }
            return new InviteListResult(flat, null);
        } catch (Exception e) {
            return new InviteListResult(null, "Could not load invites: " + e.getMessage());
        }
    }

    public boolean acceptInvite(String inviteId) {
        return setInviteStatus(inviteId, "accepted");
    }

    public boolean declineInvite(String inviteId) {
        return setInviteStatus(inviteId, "declined");
    }

    private boolean setInviteStatus(String inviteId, String status) {
        JsonObject row = new JsonObject();
        row.addProperty("status", status);
        // Only the status column is patched; accepted invites are what getFriendServers reads.
        return write("/rest/v1/invites?id=eq." + inviteId, "PATCH", row, null);
    }

    // ---- messages ----

    /**
     * The latest messages with a friend, newest first.
     */
    public MessagesResult getMessages(String friendId, int limit) {
        try {
            // Built with the same helper and argument order as sendMessage, so both use one id for
            // the pair.
            String conversation = Message.createConversationId(me(), friendId);
            // limit is pasted as is; the newest messages come first.
            return new MessagesResult(rows("/rest/v1/messages?select=*&conversation_id=eq." + conversation + "&order=sent_at.desc&limit=" + limit), null);
        } catch (Exception e) {
            return new MessagesResult(null, "Could not load messages: " + e.getMessage());
        }
    }

    /**
     * Returns the new message's id, or null.
     */
    public String sendMessage(String recipientId, String content) {
        JsonObject row = new JsonObject();
        row.addProperty("sender_id", me());
        row.addProperty("recipient_id", recipientId);
        row.addProperty("content", content);
        row.addProperty("conversation_id", Message.createConversationId(me(), recipientId));
        row.addProperty("sent_at", now());
        try {
            // return=representation makes the backend answer with the inserted rows, so the new id
            // can be read from the first one.
            JsonArray created = call("/rest/v1/messages", "POST", row, "return=representation").getAsJsonArray();
            return created.get(0).getAsJsonObject().get("id").getAsString();
        } catch (Exception e) {
            System.err.println("[Tunnely] Message not sent: " + e.getMessage());
            return null;
        }
    }

    public boolean markMessageAsRead(String messageId) {
        JsonObject row = new JsonObject();
        row.addProperty("read_at", now());
        // Stamps the read time; getUnreadCount counts rows where read_at is still null.
        return write("/rest/v1/messages?id=eq." + messageId, "PATCH", row, null);
    }

    public int getUnreadCount() {
        try {
            // Fetches the ids of all unread messages addressed to the caller and counts them; any
            // error counts as zero.
            return rows("/rest/v1/messages?select=id&read_at=is.null&recipient_id=eq." + me()).size();
        } catch (Exception e) {
            return 0;
        }
    }
}
