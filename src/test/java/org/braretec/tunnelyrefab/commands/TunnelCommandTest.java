/*
 * Runs the /tunnel brigadier commands on a DedicatedServer created for each test, as if typed on
 * its console. The command source sends every message to the console list. Network work finishes
 * after the command returns, so tests poll that list with await before asserting. Later checks
 * read TunnelConfig and the backend's servers table to confirm what the commands stored. After
 * each test the tunnel is stopped through ServerEvents and the server is halted.
 */
package org.braretec.tunnelyrefab.commands;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.entity.player.Player;

import org.braretec.tunnelyrefab.TestGame;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig.RelayEndpoint;
import org.braretec.tunnelyrefab.events.ServerEvents;
import org.braretec.tunnelyrefab.networking.RelayMeshProber;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /tunnel commands on a dedicated server, typed on its console. */
class TunnelCommandTest {
    /**
     * Messages may be added by work still running after a command returns while await and said
     * read the list. A copy-on-write list lets the stream in said run without a concurrent
     * modification error.
     */
    private final List<String> console = new CopyOnWriteArrayList<>();
    private TunnelConfig config;
    private DedicatedServer server;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private CommandSourceStack source;

    @BeforeEach
    void dedicatedServer() throws Exception {
        config = TestGame.useBackend();
        // The 20 passed here is what the tunnel later reports as max_players in the servers row.
        server = new DedicatedServer("My Server", 20);
        server.start(0);
        dispatcher = server.m_129892_().m_82094_();
        // The /tunnel tree has to be registered on this server's dispatcher before any run call.
        TunnelCommand.register(dispatcher);
        // A source with no entity and permission level 4 acts as the operator console. The player
        // source below uses level 0.
        source = new CommandSourceStack(console::add, server, null, 4);
    }

    @AfterEach
    void stop() {
        // TunnelManager is a single instance shared across the whole process, so a tunnel left
        // running here would still be hosting in the next test.
        ServerEvents.onServerStopping(server);
        server.halt();
    }

    private void run(String command) throws CommandSyntaxException {
        dispatcher.execute(command, source);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 500 times, 20 ms apart, which is about 10 seconds. The last check repeats
        // the condition so that a failure message includes the whole console.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean(), "timed out; console: " + console);
    }

    private boolean said(String text) {
        // Any earlier line of the same test also matches. That is why the console is cleared
        // before a check must see only new output.
        return console.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void loginStartEndpointStatusAndStopFromTheConsole() throws Exception {
        String email = TestGame.newEmail();
        // The address is quoted because brigadier's unquoted strings do not accept @.
        run("tunnel register \"" + email + "\" \"secret123\"");
        await(() -> said("Registration successful! User ID: "));
        run("tunnel login \"" + email + "\" \"wrong-password\"");
        await(() -> said("Login failed: Invalid login credentials"));
        run("tunnel login \"" + email + "\" \"secret123\"");
        // The lambda reads the user id each time it polls, so it only matches once the login has
        // stored the id.
        await(() -> said("Login successful! User ID: " + config.getSupabaseUserId()));

        // The first word is the visibility; the rest, spaces included, becomes the server name.
        run("tunnel start public My Survival Server");
        await(() -> said("Settings saved!"));
        assertTrue(said("Tunnel started successfully!"));
        assertTrue(said("Visibility: §bpublic §7| Server name: §bMy Survival Server"));
        assertEquals("public", config.getSavedVisibility());
        assertEquals("My Survival Server", config.getSavedServerName());
        String sessionId = TunnelManager.getInstance().getStatus().sessionId;
        // The session id from TunnelManager is the id of the row in servers, and that row carries
        // the server's 20 as max_players.
        assertEquals(20, TestGame.supabase().db.findById("servers", sessionId).get("max_players").getAsInt());

        run("tunnel endpoint");
        // The endpoint is the relay URL plus "/" plus the session id. The § colour codes are part
        // of the message text.
        assertTrue(said("Public Endpoint: §b" + TestGame.relay().url() + "/" + sessionId));
        run("tunnel status");
        assertTrue(said("Authenticated: §aYes"));
        assertTrue(said("Session ID: §7" + sessionId));

        run("tunnel stop");
        await(() -> said("Tunnel stopped"));
        // Stopping keeps the row but marks it inactive.
        assertFalse(TestGame.supabase().db.findById("servers", sessionId).get("is_active").getAsBoolean());
        console.clear();
        run("tunnel endpoint");
        assertTrue(said("No active tunnel"));
    }

    @Test
    void autoStartIsKeptAndStartsTheTunnelWhenTheServerStarts() throws Exception {
        TestGame.signUpAndIn(TestGame.newEmail(), "Op" + System.nanoTime() % 100000);
        // With no argument, autostart only reports the current setting; its output is not checked.
        run("tunnel autostart");
        run("tunnel autostart on");
        assertTrue(said("Auto-start enabled!"));
        // Reads the file back through useConfig to show the flag reached the disk. This also
        // replaces the singleton, so the lines below use TunnelConfig.getInstance() instead of the
        // now-stale config field.
        assertTrue(TestGame.useConfig(java.nio.file.Files.readString(java.nio.file.Paths.get("config", "tunnelyrefab.json"))).isAutoStartTunnel());
        TunnelConfig.getInstance().setSavedVisibility("friends_only");
        TunnelConfig.getInstance().setSavedServerName("Night Shift");

        // Calls the server-start hook directly. With auto-start on, it starts a tunnel using the
        // saved visibility and name.
        ServerEvents.onServerStarting(server);
        await(() -> TunnelManager.getInstance().isHosting());
        com.google.gson.JsonObject row = TestGame.supabase().db.findById("servers", TunnelManager.getInstance().getStatus().sessionId);
        assertEquals("Night Shift", row.get("server_name").getAsString());
        assertEquals("friends_only", row.get("visibility").getAsString());

        ServerEvents.onServerStopping(server);
        // The stopping hook ends hosting before it returns, so no polling is needed.
        assertFalse(TunnelManager.getInstance().isHosting());
        run("tunnel autostart off");
        assertTrue(said("Auto-start disabled"));
        assertFalse(TunnelConfig.getInstance().isAutoStartTunnel());
    }

    @Test
    void operatorCommandsAreAbsentForPlayersAndHelpListsThem() throws Exception {
        CommandSourceStack player = new CommandSourceStack(console::add, server, new Player("Guest"), 0);
        // A level-0 source does not see start at all, so parsing fails the same way it does for an
        // unknown subcommand.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("tunnel start", player));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("tunnel bogus", source));
        // Login can be reached by a player but refuses with a message about the server's config.
        dispatcher.execute("tunnel login \"a@b.example\" \"pw\"", player);
        assertTrue(said("modify the SERVER's config"));

        run("tunnel help");
        assertTrue(said("/tunnel start"));
        assertTrue(said("/tunnel login"));
        List<String> suggestions = dispatcher.getCompletionSuggestions("tunnel start ", source).getList().stream().map(s -> s.text()).toList();
        // Completion for start's first argument lists the three visibilities, in this order.
        assertEquals(List.of("public", "friends", "invite"), suggestions);
        assertFalse(dispatcher.getCompletionSuggestions("tunnel ", player).getList().stream().anyMatch(s -> s.text().equals("start")));
    }

    @Test
    void relayLatencyIsMeasuredAndAnUnreachableRelayIsMarked() {
        // Latencies are keyed by endpoint name. Port 1 on the loopback address accepts no
        // connection, so that relay is given the 9999 that marks it unreachable.
        Map<String, Integer> latencies = RelayMeshProber.measureRelayLatencies(List.of(
                new RelayEndpoint("local", "EU", TestGame.relay().url()),
                new RelayEndpoint("closed", "NA", "ws://127.0.0.1:1")));
        assertTrue(latencies.get("local") < 9999);
        assertEquals(9999, latencies.get("closed"));
    }
}
