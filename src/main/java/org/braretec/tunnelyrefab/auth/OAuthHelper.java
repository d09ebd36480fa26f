/*
 * Runs one browser sign-in round trip using PKCE. startMicrosoftOAuth binds a loopback HTTP server
 * on the fixed callback port and puts a fresh verifier in the shared codeVerifier field. It then
 * builds the Supabase authorize URL carrying the verifier's SHA-256 challenge and returns a
 * future. The first request to /auth/callback reads the outcome from its query, answers the
 * browser with a small page and completes the future. Any completion, the five-minute timeout
 * included, stops the server. SupabaseClient.exchangeCodeForToken reads codeVerifier, so a sign-in
 * started before that exchange replaces the verifier it will send.
 */
package org.braretec.tunnelyrefab.auth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.minecraft.Util;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Microsoft sign-in through Supabase (PKCE): opens the browser and waits for the local callback.
 */
public class OAuthHelper {
    private static final int CALLBACK_PORT = 54321;
    private static final String REDIRECT_URI = "http://localhost:54321/auth/callback";
    private static final long TIMEOUT_MINUTES = 5;

    /** The PKCE verifier of the latest sign-in, sent with the code exchange. */
    static volatile String codeVerifier;

    /**
     * On success, isAuthCode true means token is a code still to be exchanged for a session, and
     * false means token is already an access token. On failure token is null and error holds the
     * text to show.
     */
    public static class OAuthResult {
        public final boolean success;
        public final boolean isAuthCode;
        public final String token;
        public final String error;

        private OAuthResult(boolean success, boolean isAuthCode, String token, String error) {
            this.success = success;
            this.isAuthCode = isAuthCode;
            this.token = token;
            this.error = error;
        }

        static OAuthResult failed(String error) {
            return new OAuthResult(false, false, null, error);
        }
    }

    public CompletableFuture<OAuthResult> startMicrosoftOAuth() {
        CompletableFuture<OAuthResult> result = new CompletableFuture<>();
        HttpServer server;
        try {
            // The server is bound before anything else happens, so a busy port ends the attempt
            // without touching codeVerifier or opening the browser.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", CALLBACK_PORT), 0);
        } catch (IOException e) {
            result.complete(OAuthResult.failed("Port " + CALLBACK_PORT + " is busy: " + e.getMessage()));
            return result;
        }

        // The verifier is stored before the server starts and before the URL is built, so it is in
        // place by the time a callback can arrive.
        String verifier = randomVerifier();
        codeVerifier = verifier;
        server.createContext("/auth/callback", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            OAuthResult outcome;
            // A code is checked before access_token, so a query that carries both is treated as a
            // code to exchange.
            if (query.containsKey("code")) {
                outcome = new OAuthResult(true, true, query.get("code"), null);
            } else if (query.containsKey("access_token")) {
                outcome = new OAuthResult(true, false, query.get("access_token"), null);
            } else {
                // Falls back from error_description to error to a fixed text; for example
                // "error=access_denied" alone yields "access_denied".
                outcome = OAuthResult.failed(query.getOrDefault("error_description", query.getOrDefault("error", "No code received")));
            }
            respond(exchange, outcome.success
                    ? "Signed in to Tunnely. You can close this window and return to Minecraft."
                    : "Sign-in failed: " + outcome.error);
            // The browser gets its page first and the future is completed afterwards, so stopping
            // the server on completion does not cut off this response.
            result.complete(outcome);
        });
        server.start();
        // Runs for every kind of completion (callback, timeout or an exception) and stops the
        // server with no grace period.
        result.whenComplete((r, e) -> server.stop(0));
        // After five minutes without a callback the future completes with this failure, and the
        // listener above then stops the server.
        result.completeOnTimeout(OAuthResult.failed("Timed out waiting for Microsoft sign-in"), TIMEOUT_MINUTES, TimeUnit.MINUTES);

        // Only redirect_to needs encoding: the challenge is base64url without padding, whose
        // characters are all safe in a query.
        String url = TunnelConfig.getInstance().getSupabaseUrl() + "/auth/v1/authorize?provider=azure"
                + "&redirect_to=" + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8)
                + "&code_challenge=" + challenge(verifier)
                + "&code_challenge_method=s256";
        System.out.println("[Tunnely] Opening browser for Microsoft sign-in");
        Util.m_137581_().m_137646_(url);
        return result;
    }

    private static void respond(HttpExchange exchange, String text) throws IOException {
        // The Content-Length must count UTF-8 bytes rather than characters, which is why the byte
        // array's length is sent.
        byte[] page = ("<html><body><h2>" + text + "</h2></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /**
     * Decodes each pair after splitting, so an encoded & or = inside a value does not break pairs.
     * Pairs without '=' or with an empty name are skipped, and a repeated name keeps its last
     * value. For example, "code=ab%2Bc&x" gives {code=ab+c}.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /**
     * 32 random bytes encode to 43 base64url characters without padding.
     */
    private static String randomVerifier() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The verifier holds only base64url characters, so its US_ASCII bytes are exact. The 32-byte
     * digest again encodes to 43 characters.
     */
    private static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
