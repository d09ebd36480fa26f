package org.braretec.tunnelyrefab;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.function.Function;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

import standin.backend.RelayStandIn;
import standin.backend.SupabaseStandIn;

/**
 * Test helper: the game directory is the working directory (target/test-game). It writes the game's
 * config/tunnelyrefab.json and makes TunnelConfig read it again, as a restart of the game would, and starts
 * the backend stand-in in this process on a free port.
 */
public final class TestGame {
    public static final String ANON_KEY = "test-anon-key";
    private static SupabaseStandIn supabase;
    private static RelayStandIn relay;
    /** The game folder of the client started last. */
    public static Path lastGameFolder;

    private TestGame() {}

    /**
     * Writes the file relative to the working directory, then clears TunnelConfig's static
     * instance field by reflection so the next getInstance reads the file again.
     */
    public static TunnelConfig useConfig(String json) throws Exception {
        Path file = Paths.get("config", "tunnelyrefab.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json, StandardCharsets.UTF_8);
        Field instance = TunnelConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return TunnelConfig.getInstance();
    }

    public static synchronized SupabaseStandIn supabase() {
        // Port 0 lets the system pick a free port. The server is started once per JVM and reused
        // by later tests.
        if (supabase == null) supabase = new SupabaseStandIn(ANON_KEY).start(0);
        return supabase;
    }

    public static synchronized RelayStandIn relay() {
        // Takes supabase(), so that server is started first.
        if (relay == null) relay = new RelayStandIn(supabase()).start(0);
        return relay;
    }

    /** A signed-out game whose config points at the backend stand-in (Supabase and relay). */
    public static TunnelConfig useBackend() throws Exception {
        return useConfig("{\"supabaseUrl\":\"" + supabase().url() + "\",\"supabaseAnonKey\":\"" + ANON_KEY
                + "\",\"relayServerUrl\":\"" + relay().url() + "\"}");
    }

    /** A client started as the README starts it, in a new signed-out game folder pointed at the backend stand-in. */
    public static Function<String, String> client(String username) throws Exception {
        useBackend();
        return process(username);
    }

    /** A client of a new player who has signed in, chosen a username and accepted the terms. */
    public static Function<String, String> playerClient(String email, String username) throws Exception {
        useBackend();
        signUpAndIn(email, username);
        // Set before process(), which copies this config into the client's folder.
        TunnelConfig.getInstance().setAcceptedTosVersion("1.0.0");
        return process(username);
    }

    /**
     * The client's own process in its own game folder (a copy of this game's config): a typed line in, the
     * printed screen out. Its log is in client.log there.
     */
    public static Function<String, String> process(String username) throws Exception {
        // The nanoTime suffix gives every client its own folder, even when usernames repeat.
        Path game = Files.createDirectories(Paths.get("players", username + "-" + System.nanoTime()));
        lastGameFolder = game;
        Files.createDirectories(game.resolve("config"));
        // Copied only at start, so later config changes in the test do not reach a running client.
        Files.copy(Paths.get("config", "tunnelyrefab.json"), game.resolve("config").resolve("tunnelyrefab.json"));
        // All clients share the tests' saves folder through a symbolic link, which the filesystem
        // must support.
        Files.createSymbolicLink(game.resolve("saves"), Files.createDirectories(Paths.get("saves")).toAbsolutePath()); // the tests' worlds
        // Uses the same Java and class path as the tests. stderr goes to client.log, and stdout
        // carries the screens.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--username", username)
                .directory(game.toFile())
                .redirectError(game.resolve("client.log").toFile())
                .start();
        BufferedReader screens = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Writer lines = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // One line in, one screen out. A screen is the lines up to an empty line or end of stream.
        // null writes nothing and just reads the next screen. Each call blocks until that empty
        // line arrives.
        Function<String, String> client = line -> {
            try {
                if (line != null) {
                    lines.write(line + "\n");
                    lines.flush();
                }
                StringBuilder out = new StringBuilder();
                for (String l = screens.readLine(); l != null && !l.isEmpty(); l = screens.readLine()) {
                    out.append(out.length() > 0 ? "\n" : "").append(l);
                }
                return out.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        // Consumes the first screen so that each later reply belongs to its own command.
        client.apply(null); // the first screen
        return client;
    }

    /** From their open Tunnely menus, the first player asks the second to be friends and the second accepts. */
    public static void befriend(Function<String, String> asker, Function<String, String> friend, String askerName, String friendName)
            throws Exception {
        asker.apply("click Friends & Servers");
        asker.apply("type 1 " + friendName);
        asker.apply("click + Add");
        friend.apply("click Friends & Servers");
        until(friend, askerName, 5);
        friend.apply("click Accept");
        until(friend, "Friends (1)", 5);
    }

    /** Looks at the client's screen until it shows the text (at most the given seconds). */
    public static String until(Function<String, String> game, String expected, int seconds) throws Exception {
        String screen = game.apply("screen");
        // Checks four times a second, so 5 seconds means up to 20 waits after the first look.
        for (int i = 0; i < seconds * 4 && !screen.contains(expected); i++) {
            screen = game.apply("wait 0.25");
        }
        org.junit.jupiter.api.Assertions.assertTrue(screen.contains(expected), "expected '" + expected + "' on:\n" + screen);
        return screen;
    }

    /** A fresh e-mail address for a test user. */
    public static String newEmail() {
        return "p" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
    }

    /** Registers a new account, signs it in and gives it a username; returns the user id. */
    public static String signUpAndIn(String email, String username) {
        SupabaseClient client = new SupabaseClient();
        // The sign-up result is not checked; only the sign-in that follows is relied on.
        client.signUp(email, "secret123", "");
        return signIn(email, username);
    }

    /** Signs in an existing account (password secret123) and sets its username. */
    public static String signIn(String email, String username) {
        SupabaseClient client = new SupabaseClient();
        String id = client.signInWithPassword(email, "secret123").userId;
        new SupabaseClient().createOrUpdateProfile(id, username, "");
        return id;
    }
}
