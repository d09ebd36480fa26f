/*
 * Drives the game client in its own process through TestGame. It types lines such as click, type,
 * key and chat, and asserts on the text screen each one returns. Checks the client makes before
 * any request appear on the screen a click returns; results from the backend are waited for with
 * until. Each test ends by sending quit to every client it started. tag keeps usernames, addresses
 * and world names apart between tests that share the same backend.
 */
package org.braretec.tunnelyrefab.flows;

import static org.braretec.tunnelyrefab.TestGame.until;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;
import java.util.stream.Stream;

import org.braretec.tunnelyrefab.TestGame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Signing up, in and out, the terms, usernames and settings, typed as a person would. */
class AccountFlowTest {
    private String tag;

    @BeforeEach
    void name() {
        // For example, a nanoTime of 1234567890123 gives the tag "90123".
        tag = Long.toString(System.nanoTime() % 100000);
    }

    private static void openEmailForm(Function<String, String> game) {
        game.apply("click Tunnely");
        game.apply("click Login / Register");
        game.apply("click Sign in with Email");
    }

    @Test
    void registerWithTheTermsThenLogInAndChooseAUsername() throws Exception {
        Function<String, String> game = TestGame.client("Steve");
        String email = TestGame.newEmail();
        openEmailForm(game);
        game.apply("type 1 " + email);
        game.apply("type 2 short");
        // "short" has five characters, so the form refuses it before any request is made.
        assertTrue(game.apply("click Register").contains("Password must be at least 6 characters"));

        // J12: the terms come first; Decline goes back, Export writes a file, ticking and I Agree go on
        String typed = game.apply("type 2 secret123");
        // "secret123" has nine characters, and the field shows nine asterisks in their place.
        assertTrue(typed.contains("{*********_}") && !typed.contains("secret123"), "the password is masked: " + typed);
        String terms = game.apply("click Register");
        // I Agree starts disabled until the acceptance box is ticked.
        assertTrue(terms.contains("[I Agree (off)]"), terms);
        String declined = game.apply("click Decline");
        // Decline leads back to the login form, which is filled in again before the second
        // Register.
        assertTrue(declined.startsWith("== LoginScreen =="), declined);
        game.apply("type 1 " + email);
        game.apply("type 2 secret123");
        game.apply("click Register");
        game.apply("click Export");
        // process set lastGameFolder to this client's folder, where Export writes its file. The
        // try block closes the directory stream.
        try (Stream<Path> files = Files.list(TestGame.lastGameFolder)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("Tunnely_TOS_1_0_0_")));
        }
        game.apply("click I have read and accept");
        game.apply("click I Agree");
        until(game, "Registration successful! Please check your email to verify.", 5); // J8

        // J9: wrong password, then the right one; no username yet
        game.apply("type 1 " + email);
        game.apply("type 2 wrong-password");
        // The backend's error text appears on the screen unchanged.
        game.apply("click Login");
        until(game, "Invalid login credentials", 5);
        game.apply("type 2 secret123");
        game.apply("click Login");
        // This account has no username yet, so a successful login goes on to the username screen.
        until(game, "Login successful! Loading profile...", 5);

        // J13: the username screen cannot be escaped; short and taken names are refused
        until(game, "Choose Your Username", 5);
        assertTrue(game.apply("key ESC").contains("Choose Your Username"));
        game.apply("type 1 ab");
        // "ab" has two characters, one below the minimum of three.
        assertTrue(game.apply("click Continue").contains("Username must be at least 3 characters"));
        TestGame.signUpAndIn(TestGame.newEmail(), "Taken" + tag);
        // The other account took "Taken" plus the tag, and the lowercase form is refused because
        // username checks ignore case.
        game.apply("type 1 taken" + tag);
        game.apply("click Continue");
        until(game, "Username is already taken", 5);
        game.apply("type 1 Steve_" + tag);
        game.apply("click Continue");
        until(game, "Username set successfully!", 5);
        String hub = until(game, "[Friends & Servers]", 5);
        // With a username set, the client lands on the Tunnely hub.
        assertTrue(hub.startsWith("== TunnelyMainScreen =="), hub);
        game.apply("quit");
    }

    @Test
    void settingsUsernameLogoutAndDeleteAccount() throws Exception {
        // playerClient signs in, sets the username and accepts the terms, so Tunnely opens
        // straight onto the hub.
        Function<String, String> game = TestGame.playerClient(TestGame.newEmail(), "Sam" + tag);
        game.apply("click Tunnely");
        String settings = game.apply("click Settings");
        assertTrue(settings.contains("Current Username: Sam" + tag), settings);
        assertTrue(settings.contains("config/tunnelyrefab.json"));

        // J14
        game.apply("click Change Username");
        game.apply("type 1 Samuel" + tag);
        game.apply("click Save");
        assertTrue(until(game, "Current Username: Samuel" + tag, 5).startsWith("== SettingsScreen =="));
        // Finds the profile by its new name. The eq. prefix is the equality filter of Supabase's
        // REST queries.
        String uuid = TestGame.supabase().db.select("user_profiles", java.util.Map.of("minecraft_name",
                new java.util.ArrayDeque<>(java.util.List.of("eq.Samuel" + tag)))).get(0).getAsJsonObject().get("minecraft_uuid").getAsString();
        assertFalse(uuid.isEmpty(), "saved outside a world: the account's UUID");

        // J15
        game.apply("click Debug Mode");
        // Each click flips one toggle. After Back and reopening Settings, the two changes show
        // that they were saved.
        game.apply("click Message Notifications");
        assertTrue(game.apply("click Save Settings").contains("Settings saved!"));
        game.apply("click Back");
        String reopened = game.apply("click Settings");
        assertTrue(reopened.contains("[x] Debug Mode") && reopened.contains("[ ] Message Notifications"), reopened);

        // J17, J16
        assertTrue(game.apply("click Delete Account").contains("[Browser] opened https://account-portal.example"));
        assertTrue(game.apply("click Logout").contains("Logged out successfully"));
        assertTrue(until(game, "[Login / Register]", 5).startsWith("== TunnelyMainScreen =="));
        game.apply("quit");
    }

    @Test
    void microsoftSignInPasswordResetAndAnExpiredLogin() throws Exception {
        // J10
        Function<String, String> game = TestGame.client("Mia");
        game.apply("click Tunnely");
        game.apply("click Login / Register");
        game.apply("click Sign in with Microsoft");
        // A new OAuth account must accept the terms and then choose a username, so up to 10
        // seconds are allowed for each step.
        until(game, "I have read and accept", 10);
        game.apply("click I have read and accept");
        game.apply("click I Agree");
        until(game, "Choose Your Username", 10);
        game.apply("quit");

        // J11 and an invalid address
        game = TestGame.client("Rita");
        openEmailForm(game);
        game.apply("click Forgot Password?");
        game.apply("type 1 not-an-address");
        // An address without the right form is refused before any request is made.
        assertTrue(game.apply("click Send Reset Email").contains("Please enter a valid email address"));
        game.apply("type 1 rita" + tag + "@test.example");
        game.apply("click Send Reset Email");
        until(game, "Password reset email sent! Check your inbox.", 5);
        assertTrue(TestGame.supabase().resetEmails().contains("rita" + tag + "@test.example"));
        // After the confirmation, the screen returns to the login form.
        until(game, "[Login]", 6);
        game.apply("quit");

        // J7: a login that expired and can't be refreshed opens the login screen
        TestGame.useBackend();
        String id = TestGame.signUpAndIn(TestGame.newEmail(), "Old" + tag);
        String token = org.braretec.tunnelyrefab.config.TunnelConfig.getInstance().getUserJwtToken();
        TestGame.supabase().expire(token);
        // Writes a config holding the expired token and a refresh token the backend will not
        // accept. process copies this file into the new client's folder.
        TestGame.useConfig("{\"supabaseUrl\":\"" + TestGame.supabase().url() + "\",\"supabaseAnonKey\":\"" + TestGame.ANON_KEY
                + "\",\"userJwtToken\":\"" + token + "\",\"refreshToken\":\"revoked\",\"supabaseUserId\":\"" + id
                + "\",\"acceptedTosVersion\":\"1.0.0\"}");
        game = TestGame.process("Old");
        game.apply("click Tunnely");
        // Because the refresh fails, opening Tunnely shows the sign-in choice instead of the hub.
        until(game, "Choose your sign-in method", 5);
        game.apply("quit");
    }

    @Test
    void chatCommandsSignInAndTheHubAsksForAMissingUsername() throws Exception {
        // J19, J18 from chat in a single-player world
        Function<String, String> game = TestGame.client("Cmd");
        // Each client's saves link points at this shared folder, so the new world appears in the
        // client's list.
        Files.createDirectories(Paths.get("saves", "Cmd" + tag));
        game.apply("click Singleplayer");
        game.apply("click Cmd" + tag);
        String email = "cmd" + tag + "@test.example";
        // The address is quoted, as the /tunnel arguments require for text containing @.
        game.apply("chat /tunnel register \"" + email + "\" \"secret123\"");
        until(game, "Registration successful! User ID: ", 5);
        game.apply("chat /tunnel login \"" + email + "\" \"nope-nope\"");
        until(game, "Login failed: Invalid login credentials", 5);
        game.apply("chat /tunnel login \"" + email + "\" \"secret123\"");
        until(game, "Login successful! User ID: ", 5);
        game.apply("chat /tunnel status");
        until(game, "Authenticated: Yes", 5);

        // J7: signed in without a username, the hub asks for one first
        game.apply("key ESC");
        game.apply("click Tunnely");
        // Signed in by command with no username set, the hub asks for a username first.
        until(game, "Choose Your Username", 5);
        game.apply("quit");
    }
}
