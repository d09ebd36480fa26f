/*
 * Runs hosts and joiners as separate client processes against the shared backend. It asserts both
 * on their screens and on rows of the backend's servers table. hostInAWorld gets a signed-in
 * player into a new single-player world and onto the Tunnely screen from the pause menu.
 * endpointOn and server turn the endpoint shown on the manage screen into the matching row, whose
 * id is the endpoint's last path segment. The tests cover the hosting form, visibility changes,
 * joining by endpoint and from friend and lobby lists, full and unknown sessions, stopping, chat
 * commands and a dedicated server's auto-start.
 */
package org.braretec.tunnelyrefab.flows;

import static org.braretec.tunnelyrefab.TestGame.until;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.JsonObject;

import org.braretec.tunnelyrefab.TestGame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Hosting a world and joining it, through the screens and the commands, as people would. */
class HostingFlowTest {
    private String tag;

    @BeforeEach
    void name() {
        // For example, a nanoTime of 1234567890123 gives the tag "90123".
        tag = Long.toString(System.nanoTime() % 100000);
    }

    /** The host plays a new world and opens Host Game from the pause menu. */
    private Function<String, String> hostInAWorld(String email, String name) throws Exception {
        Function<String, String> host = TestGame.playerClient(email, name);
        // The world is created in the shared saves folder, which each client's saves link points
        // at, so the host can pick it from the list.
        Files.createDirectories(Paths.get("saves", "World" + tag));
        host.apply("click Singleplayer");
        host.apply("click World" + tag);
        // ESC inside the world opens the pause menu, where the Tunnely button is.
        host.apply("key ESC");
        host.apply("click Tunnely");
        return host;
    }

    private static String endpointOn(String screen) {
        return screen.lines().filter(l -> l.startsWith("ws://")).findFirst().orElseThrow();
    }

    private static JsonObject server(String endpoint) {
        return TestGame.supabase().db.findById("servers", endpoint.substring(endpoint.lastIndexOf('/') + 1));
    }

    private static void directJoin(Function<String, String> game, String endpoint) {
        game.apply("click Direct Join");
        game.apply("type 1 " + endpoint);
        game.apply("click Connect");
    }

    @Test
    void hostWithChoicesJoinDirectlyFailedJoinsAndStop() throws Exception {
        Function<String, String> host = hostInAWorld(TestGame.newEmail(), "Host" + tag);
        String setup = host.apply("click Host Game");
        assertTrue(setup.contains("[Start Hosting]"), setup);

        // checks of the form
        host.apply("type 1 ab");
        // "ab" has two characters, one below the minimum of three.
        assertTrue(host.apply("click Start Hosting").contains("Server name must be at least 3 characters"));
        host.apply("type 1 Shit Server");
        // A name the content filter rejects.
        assertTrue(host.apply("click Start Hosting").contains("Server name contains inappropriate content"));
        host.apply("type 1 Castle Realm");
        // Typing "25" leaves only "2" in the field, because the field refuses a value above 20.
        assertTrue(host.apply("type 2 25").contains("{2_}"), "more than 20 players can't be typed");
        assertFalse(host.apply("type 2 0").contains("{0"), "nor fewer than 1");
        // 12 is the value later checked as max_players in the row.
        host.apply("type 2 12");
        // Each click moves the button to the next visibility: Invite Only, then Friends Only, then
        // Public, then Invite Only again, as the clicks below show.
        host.apply("click Invite Only");
        assertTrue(host.apply("screen").contains("[👥 Friends Only]"));
        assertTrue(host.apply("click Online Mode").contains("Offline Mode"));
        assertTrue(host.apply("click Survival").contains("Creative"));

        // J33: the untrusted relay warning, then the running server
        assertTrue(host.apply("click Start Hosting").contains("Untrusted Relay Server"));
        host.apply("click OK");
        String manage = until(host, "[Copy Endpoint]", 10);
        assertTrue(manage.contains("✓ Server is Running"), manage);
        String endpoint = endpointOn(manage);
        JsonObject row = server(endpoint);
        assertEquals("Castle Realm", row.get("server_name").getAsString());
        // The row carries the form's choices: friends_only, creative and 12 players.
        assertEquals("friends_only", row.get("visibility").getAsString());
        assertEquals("creative", row.get("game_mode").getAsString());
        assertEquals(12, row.get("max_players").getAsInt());

        // J35: visibility of the running server (the button starts at the one it was started with)
        assertTrue(manage.contains("[👥 Friends Only]"), manage);
        host.apply("click Friends Only");
        until(host, "[🌐 Public]", 5);
        // The row is read only after both the new button label and "Updated!" appear, so the
        // change has reached the backend.
        until(host, "Updated!", 5);
        assertEquals("public", server(endpoint).get("visibility").getAsString());
        host.apply("click Public");
        until(host, "[🔒 Invite Only]", 5);
        until(host, "Updated!", 5);
        assertEquals("invite_only", server(endpoint).get("visibility").getAsString());

        // J34: the endpoint goes to the clipboard (Direct Join's Paste shows it); the hub says Manage
        host.apply("click Copy Endpoint");
        assertTrue(host.apply("click Back").contains("[Manage]"));
        host.apply("click Direct Join");
        // Paste fills the field from the clipboard, so seeing the endpoint there shows that Copy
        // Endpoint worked.
        assertTrue(host.apply("click Paste").contains("{" + endpoint), "the endpoint was copied");
        host.apply("key ESC");

        // J37: a friend joins with the endpoint
        Function<String, String> joiner = TestGame.playerClient(TestGame.newEmail(), "Guest" + tag);
        joiner.apply("click Tunnely");
        joiner.apply("click Direct Join");
        // An empty field is refused before any connection attempt.
        assertTrue(joiner.apply("click Connect").contains("Please enter a tunnel endpoint"), "an empty endpoint");
        joiner.apply("type 1 no-slash-here");
        // Text with no "/" fails the host:port/session-id format check.
        assertTrue(joiner.apply("click Connect").contains("Invalid format. Expected: host:port/session-id"), "a malformed endpoint");
        joiner.apply("type 1 " + endpoint);
        joiner.apply("click Connect");
        // A successful join shows the host world's welcome message on the ConnectScreen, which can
        // take up to 15 seconds.
        assertTrue(until(joiner, "WELCOME Guest" + tag + " TO World" + tag, 15).startsWith("== ConnectScreen =="));

        // J41: a second joiner finds it full; an unknown session is not found
        Function<String, String> late = TestGame.playerClient(TestGame.newEmail(), "Late" + tag);
        late.apply("click Tunnely");
        directJoin(late, endpoint);
        // The refusal offers Retry.
        String full = until(late, "Server Full", 15);
        assertTrue(full.contains("[Retry]"), full);
        late.apply("click Back");
        // Keeps the relay address but replaces the session id with one that does not exist.
        directJoin(late, endpoint.substring(0, endpoint.lastIndexOf('/')) + "/no-such-session");
        until(late, "Not Found", 15);

        // J36: stopping shows the form again and ends the listing
        host.apply("key ESC");
        host.apply("click Tunnely");
        // The manage screen is reached from the pause menu again after leaving Direct Join.
        host.apply("click Manage");
        host.apply("click Stop Hosting");
        assertTrue(until(host, "[Start Hosting]", 5).contains("Configure Your Server"));
        // Stopping marks the row inactive.
        assertFalse(server(endpoint).get("is_active").getAsBoolean());
        for (Function<String, String> g : List.of(host, joiner, late)) g.apply("quit");
    }

    @Test
    void friendsJoinFromJoinFriendsTheServersTabAndPublicLobbies() throws Exception {
        String guestEmail = TestGame.newEmail();
        Function<String, String> guest = TestGame.playerClient(guestEmail, "Pal" + tag);
        // The guest's client starts first, then the host enters a world and opens Tunnely, which
        // befriend expects.
        Function<String, String> host = hostInAWorld(TestGame.newEmail(), "Owner" + tag);
        guest.apply("click Tunnely");
        // befriend starts from both players' Tunnely screens.
        TestGame.befriend(host, guest, "Owner" + tag, "Pal" + tag);

        host.apply("click Back");
        host.apply("click Host Game");
        host.apply("type 1 Open House");
        host.apply("click Invite Only");
        // Two clicks move visibility from Invite Only past Friends Only to Public, so the server
        // also shows up under Public Lobbies later.
        host.apply("click Friends Only");
        host.apply("click Start Hosting");
        host.apply("click OK");
        until(host, "[Copy Endpoint]", 10);
        String welcome = "WELCOME Pal" + tag + " TO World" + tag;

        // J38: Multiplayer, Join Friends
        guest.apply("click Back");
        guest.apply("click Back");
        guest.apply("click Multiplayer");
        guest.apply("click Tunnely");
        guest.apply("click Join Friends");
        until(guest, "Owner" + tag, 5);
        guest.apply("click Join");
        until(guest, welcome, 15);
        guest.apply("key ESC"); // the connect screen closes: in the host's world
        guest.apply("key ESC");
        // Disconnect leaves the host's world and returns to the TitleScreen.
        assertTrue(guest.apply("click Disconnect").startsWith("== TitleScreen =="));

        // J39: Friends & Servers, Servers tab
        guest.apply("click Tunnely");
        guest.apply("click Friends & Servers");
        guest.apply("click 🎮 Servers");
        until(guest, "Owner" + tag, 5);
        guest.apply("click Join");
        until(guest, welcome, 15);
        guest.apply("key ESC");
        guest.apply("key ESC");
        guest.apply("click Disconnect");

        // J40: Public Lobbies from inside another world: leaves it, then joins
        Files.createDirectories(Paths.get("saves", "Own" + tag));
        guest.apply("click Singleplayer");
        guest.apply("click Own" + tag);
        guest.apply("key ESC");
        guest.apply("click Tunnely");
        String lobbies = guest.apply("click Public Lobbies");
        // A confirmation with OK may appear first; it is accepted only when shown.
        if (lobbies.contains("[OK]")) lobbies = guest.apply("click OK");
        until(guest, "Open House", 5);
        guest.apply("click Join");
        until(guest, welcome, 15);

        // J36, J50: leaving the host's world ends hosting
        String endpointId = TestGame.supabase().db.select("servers", Map.of("server_name", new ArrayDeque<>(List.of("eq.Open House"))))
                .get(0).getAsJsonObject().get("id").getAsString();
        host.apply("click Back");
        // Two Backs from the manage screen reach the pause menu.
        assertTrue(host.apply("click Back").startsWith("== PauseScreen =="));
        host.apply("click Save and Quit");
        // The row is already inactive right after Save and Quit returns.
        assertFalse(TestGame.supabase().db.findById("servers", endpointId).get("is_active").getAsBoolean());
        host.apply("quit");
        guest.apply("quit");
    }

    @Test
    void tunnelCommandsFromChatInTheHostsWorld() throws Exception {
        Function<String, String> signedOut = TestGame.client("Nobody");
        Files.createDirectories(Paths.get("saves", "Cmds" + tag));
        signedOut.apply("click Singleplayer");
        signedOut.apply("click Cmds" + tag);
        signedOut.apply("chat /tunnel start");
        // A signed-out player's start fails with this message.
        until(signedOut, "Failed to start tunnel. Check console for details.", 5);
        signedOut.apply("quit");

        // The second client opens the same world, since saves is shared.
        Function<String, String> host = TestGame.playerClient(TestGame.newEmail(), "Op" + tag);
        host.apply("click Singleplayer");
        host.apply("click Cmds" + tag);
        host.apply("chat /tunnel status");
        // Before start, the player is signed in but no tunnel is connected.
        String status = until(host, "Tunnel Connected: No", 5);
        assertTrue(status.contains("Authenticated: Yes"), status);
        host.apply("chat /tunnel menu");
        until(host, "Press U", 5);
        host.apply("chat /tunnel start public My World");
        // Start is given the public visibility and a two-word name, and up to 10 seconds are
        // allowed to connect.
        until(host, "Visibility: public | Server name: My World", 10);
        host.apply("chat /tunnel endpoint");
        String endpoint = until(host, "Public Endpoint: ws://", 5);
        host.apply("chat /tunnel status");
        until(host, "Tunnel Connected: Yes", 5);
        host.apply("chat /tunnel autostart on");
        // Auto-start is refused outside a dedicated server.
        until(host, "Auto-start is only available for dedicated servers", 5);
        host.apply("chat /tunnel stop");
        until(host, "Tunnel stopped", 5);
        // The endpoint reached the player as a chat line with the [Tunnely] prefix.
        assertTrue(endpoint.contains("[Chat] [Tunnely] Public Endpoint:"), endpoint);
        host.apply("quit");
    }

    @Test
    void theDedicatedServerStartsItsTunnelByItselfAndStopsIt() throws Exception {
        TestGame.useBackend();
        TestGame.signUpAndIn(TestGame.newEmail(), "Srv" + tag);
        org.braretec.tunnelyrefab.config.TunnelConfig config = org.braretec.tunnelyrefab.config.TunnelConfig.getInstance();
        // Auto-start, visibility and name are stored in the config before the server starts.
        config.setAutoStartTunnel(true);
        config.setSavedVisibility("public");
        config.setSavedServerName("Night " + tag);

        // start(0) returns a function that sends a console line and returns the reply.
        Function<String, String> console = net.minecraft.server.Main.start(0);
        String shown = console.apply("tunnel endpoint");
        // Asks up to 40 times, 250 ms apart, which is about 10 seconds, for the tunnel to come up.
        for (int i = 0; i < 40 && !shown.contains("Public Endpoint: ws://"); i++) {
            Thread.sleep(250);
            shown = console.apply("tunnel endpoint");
        }
        assertTrue(shown.contains("Public Endpoint: ws://"), shown);
        assertTrue(console.apply("tunnel status").contains("Tunnel Connected: Yes"));
        // The row is found by the saved server name; its visibility is the saved public.
        JsonObject row = TestGame.supabase().db.select("servers", Map.of("server_name", new ArrayDeque<>(List.of("eq.Night " + tag))))
                .get(0).getAsJsonObject();
        assertEquals("public", row.get("visibility").getAsString());
        assertTrue(console.apply("tunnel autostart").contains("Auto-start: Enabled"));
        assertEquals("Stopped", console.apply("stop"));
        // After the stop command, the server's row is no longer active.
        assertFalse(TestGame.supabase().db.findById("servers", row.get("id").getAsString()).get("is_active").getAsBoolean());
    }
}
