/*
 * Hosts an integrated server through the TunnelManager singleton against the test relay and
 * backend, then joins it with ClientTunnelManager and Direct Join. The tests check the session
 * status, the servers row, the joined player and the error screens. pump runs Minecraft ticks
 * until a condition holds, and screenText renders the current screen as text for assertions.
 * Hosting is refused without a signed-in user, and stopHosting shuts the tunnel down after each
 * test so that the shared manager starts the next test idle.
 */
package org.braretec.tunnelyrefab.tunnel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

import org.braretec.tunnelyrefab.TestGame;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.screens.ConnectionInfoScreen;
import org.braretec.tunnelyrefab.ui.screens.DirectJoinScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HostingTest {

    /**
     * Ticks the client every 20 ms until the condition holds or time runs out, then checks it once
     * more, so a condition met right at the deadline still passes; otherwise the test fails with
     * timed out.
     */
    static void pump(Minecraft mc, BooleanSupplier until, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!until.getAsBoolean() && System.currentTimeMillis() < deadline) {
            mc.tick();
            Thread.sleep(20);
        }
        assertTrue(until.getAsBoolean(), "timed out");
    }

    /**
     * Renders one frame and joins the text of every drawn element with newlines, giving a plain
     * view of what the screen shows.
     */
    static String screenText(Minecraft mc) {
        GuiGraphics drawn = mc.render(0, 0);
        return drawn.drawn().stream().map(GuiGraphics.Drawn::text).collect(Collectors.joining("\n"));
    }

    /** Direct Join as the screen does it: the endpoint typed in, then Connect. */
    private static void directJoin(Minecraft mc, String endpoint) {
        mc.m_91152_(new DirectJoinScreen(null));
        // findFirst().get() throws if the screen lacks an EditBox or a Connect button, so a
        // changed screen layout fails the test here.
        mc.f_91080_.m_6702_().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().get().m_94144_(endpoint);
        mc.f_91080_.m_6702_().stream().filter(w -> w instanceof Button b && b.m_6035_().getString().contains("Connect"))
                .map(w -> (Button) w).findFirst().get().m_5691_();
    }

    @AfterEach
    void stopHosting() {
        TunnelManager.getInstance().shutdownTunnel();
    }

    @Test
    void hostAWorldThenAJoinerReachesItThroughTheRelay() throws Exception {
        TunnelConfig config = TestGame.useBackend();
        Minecraft mc = new Minecraft("Bob");
        String tag = Long.toString(System.nanoTime() % 100000);
        TestGame.signUpAndIn(TestGame.newEmail(), "Host" + tag);
        // These are set after sign-in and before hosting, and the asserts below expect
        // initializeTunnel to apply offline mode and creative to both the server and its listing.
        config.setOfflineMode(true);
        config.setDefaultGamemode("creative");
        IntegratedServer server = new IntegratedServer("Home");
        server.m_7038_();

        TunnelManager manager = TunnelManager.getInstance();
        assertTrue(manager.initializeTunnel(server, "public", "Home Server"));

        TunnelManager.TunnelStatus status = manager.getStatus();
        assertTrue(status.connected);
        // The public endpoint is the relay URL, a slash and the session id, and the session id is
        // also the row id of the servers listing.
        assertEquals(TestGame.relay().url() + "/" + status.sessionId, status.publicEndpoint);
        assertTrue(server.m_6992_(), "the world was opened to LAN");
        assertFalse(server.m_129797_(), "offline mode applied");
        assertEquals(GameType.CREATIVE, server.getPublishedGameType());
        JsonObject row = TestGame.supabase().db.findById("servers", status.sessionId);
        assertTrue(row.get("is_active").getAsBoolean());
        assertEquals(status.publicEndpoint, row.get("public_endpoint").getAsString());
        assertEquals("Home Server", row.get("server_name").getAsString());
        assertEquals("creative", row.get("game_mode").getAsString());

        // A friend joins with the endpoint
        TestGame.signUpAndIn(TestGame.newEmail(), "Bob" + tag);
        // The list is thread-safe because the error callback may run on another thread while the
        // test reads it.
        List<String> errors = new CopyOnWriteArrayList<>();
        ClientTunnelManager.getInstance().connectToServer(TestGame.relay().url(), status.sessionId, () -> {}, errors::add);
        // Joining is judged by the ConnectScreen's status text, and pump waits up to 15 seconds
        // for it to start with WELCOME.
        pump(mc, () -> mc.f_91080_ instanceof ConnectScreen cs && cs.getStatus().startsWith("WELCOME"), 15);
        assertEquals("WELCOME Bob TO Home", ((ConnectScreen) mc.f_91080_).getStatus());
        assertEquals(1, server.m_7416_());
        assertTrue(errors.isEmpty());

        // The listing's heartbeat carries the player count
        pump(mc, () -> TestGame.supabase().db.findById("servers", status.sessionId).get("current_players").getAsInt() == 1, 10);

        // A second joiner finds the session full; an unknown session is not found
        directJoin(mc, status.publicEndpoint);
        // Both failures end on a ConnectionInfoScreen, whose rendered text says which kind of
        // refusal it was.
        pump(mc, () -> mc.f_91080_ instanceof ConnectionInfoScreen, 15);
        assertTrue(screenText(mc).contains("Server Full"));
        directJoin(mc, TestGame.relay().url() + "/no-such-session");
        pump(mc, () -> mc.f_91080_ instanceof ConnectionInfoScreen, 15);
        // The screen text doubles as the failure message, to show what appeared instead.
        assertTrue(screenText(mc).contains("Not Found"), screenText(mc));

        // Stopping: the listing goes inactive and the session is gone
        manager.shutdownTunnel();
        assertFalse(manager.getStatus().connected);
        assertNull(manager.getPublicEndpoint());
        assertFalse(TestGame.supabase().db.findById("servers", status.sessionId).get("is_active").getAsBoolean());
        List<String> late = new CopyOnWriteArrayList<>();
        ClientTunnelManager.getInstance().connectToServer(TestGame.relay().url(), status.sessionId, () -> {}, late::add);
        // The late attempt is judged only by its first error, which names the missing session.
        pump(mc, () -> !late.isEmpty(), 15);
        assertEquals("Session not found", late.get(0));
    }

    @Test
    void hostingAgainAfterTheRelayDroppedEndsWhatWasLeft() throws Exception {
        TestGame.useBackend();
        Minecraft mc = new Minecraft("Carl");
        TestGame.signUpAndIn(TestGame.newEmail(), "Carl" + System.nanoTime() % 100000);
        IntegratedServer server = new IntegratedServer("Again");
        server.m_7038_();
        TunnelManager manager = TunnelManager.getInstance();
        assertTrue(manager.initializeTunnel(server, "public", "Again"));
        String first = manager.getStatus().sessionId;

        // client is a private field, so reflection reaches the live TunnelClient to close it the
        // way a relay drop would.
        java.lang.reflect.Field client = TunnelManager.class.getDeclaredField("client");
        client.setAccessible(true);
        ((TunnelClient) client.get(manager)).close(); // the relay connection drops
        // The manager must notice the closed connection by itself within 5 seconds before hosting
        // starts again.
        pump(mc, () -> !manager.isHosting(), 5);

        assertTrue(manager.initializeTunnel(server, "public", "Again"));
        // A different session id shows that a new session was made rather than the dropped one
        // reused.
        assertNotEquals(first, manager.getStatus().sessionId);
        assertFalse(TestGame.supabase().db.findById("servers", first).get("is_active").getAsBoolean(), "the old listing ended");
    }

    @Test
    void hostingNeedsASignedInUser() throws Exception {
        TestGame.useBackend();
        new Minecraft("Solo");
        IntegratedServer server = new IntegratedServer("Solo");
        assertFalse(TunnelManager.getInstance().initializeTunnel(server, "public", "Solo"));
        // No user is signed in, so initializeTunnel refuses and m_6992_ must stay false.
        assertFalse(server.m_6992_());
    }
}
