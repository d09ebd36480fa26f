/*
 * Drives the game as text: Main.start returns a function that maps a typed command (screen, click,
 * key, chat, tab, quit) to the text now shown. The tests walk the title, multiplayer,
 * singleplayer, pause and in-game screens to reach the mod's buttons, key U, chat commands and
 * toasts. One test instead loads the integrated server through a separate class loader to read the
 * effects of the config, and another starts the dedicated server's console. Each test first hands
 * its config JSON to TestGame.useConfig.
 */
package org.braretec.tunnelyrefab.start;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Function;

import com.google.gson.JsonObject;

import org.braretec.tunnelyrefab.TestGame;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.junit.jupiter.api.Test;

/** The client and the dedicated server as they start, driven by typed lines. */
class GameStartTest {

    /**
     * The returned function answers each typed line with the resulting screen text, so every
     * assertion reads that text.
     */
    static Function<String, String> client(String username) throws Exception {
        return net.minecraft.client.main.Main.start(username);
    }

    @Test
    void titleMultiplayerAndSingleplayerLeadToTheTunelyScreens() throws Exception {
        TestGame.useConfig("{}");
        Function<String, String> game = client("Alice");

        assertTrue(game.apply("screen").contains("[🌐 Tunnely]"));
        String hub = game.apply("click Tunnely");
        assertTrue(hub.startsWith("== TunnelyMainScreen =="), hub);
        assertTrue(hub.contains("[Login / Register]"));
        // Donate opens a different page from the title hub than from the multiplayer hub, so each
        // hub's own button is checked.
        assertTrue(game.apply("click Donate").contains("[Browser] opened https://ko-fi.com/sampledev"));
        assertTrue(game.apply("click Back").startsWith("== TitleScreen =="));

        game.apply("click Multiplayer");
        String mpHub = game.apply("click Tunnely");
        assertTrue(mpHub.startsWith("== TunnelyMultiplayerScreen =="), mpHub);
        assertTrue(game.apply("click Donate").contains("[Browser] opened https://modrinth.com/mod/tunnely"));
        game.apply("click Back");
        // Two Backs leave the multiplayer hub and then the multiplayer screen, so Singleplayer can
        // be clicked next.
        game.apply("click Back");

        game.apply("click Singleplayer");
        String browser = game.apply("click Download Community Worlds");
        assertTrue(browser.startsWith("== WorldBrowserScreen =="), browser);
        game.apply("quit");
    }

    @Test
    void inAWorldThePauseMenuKeyUChatCommandsAndToastsReachTheMod() throws Exception {
        // A number below 100000 makes the save folder, player name and friend id unique per run,
        // so leftovers from earlier runs do not match.
        String tag = Long.toString(System.nanoTime() % 100000);
        // Creating the folder first lets the Singleplayer list show Walk plus the tag for the
        // click below.
        Files.createDirectories(Paths.get("saves", "Walk" + tag));
        Function<String, String> game = TestGame.playerClient(TestGame.newEmail(), "Walker" + tag);
        // The signed-in user's id serves as the message recipient below.
        String me = TunnelConfig.getInstance().getSupabaseUserId();

        game.apply("click Singleplayer");
        String walk = game.apply("click Walk" + tag);
        assertTrue(walk.startsWith("== In game =="), walk);
        String u = game.apply("key U");
        assertTrue(u.startsWith("== TunnelyMainScreen =="), u);
        // The first ESC closes the hub and returns to the game, and a second one opens the pause
        // menu, which carries the Tunnely button.
        assertTrue(game.apply("key ESC").startsWith("== In game =="));
        assertTrue(game.apply("key ESC").contains("[🌐 Tunnely]"));
        String hub = game.apply("click Tunnely");
        assertTrue(hub.contains("[Host Game]"), hub);
        assertTrue(game.apply("key ESC").startsWith("== PauseScreen =="));
        game.apply("click Back to Game");

        String help = game.apply("chat /tunnel help");
        assertTrue(help.contains("[Chat] /tunnel start [visibility] [name] - Start tunnel"), help);
        assertTrue(game.apply("tab /tunnel st").contains("start"));

        // a friend's message arrives while playing: a toast on the in-game overlay
        JsonObject friend = new JsonObject();
        // %05d pads the tag to five digits, so the last group is 7 zeros plus 5 digits, 12
        // characters, like the other UUID groups here.
        friend.addProperty("id", "0c0ffee0-0000-4000-8000-0000000" + String.format("%05d", Integer.parseInt(tag)));
        friend.addProperty("minecraft_name", "Pen" + tag);
        // Both rows go straight into the backend tables without passing through the client, so the
        // running game has to pick up the message by itself.
        TestGame.supabase().db.insert("user_profiles", friend, null, false, "*");
        JsonObject message = new JsonObject();
        message.addProperty("sender_id", friend.get("id").getAsString());
        message.addProperty("recipient_id", me);
        message.addProperty("content", "hello there");
        message.addProperty("sent_at", java.time.Instant.now().toString());
        message.addProperty("conversation_id", "c");
        TestGame.supabase().db.insert("messages", message, null, false, "*");
        // Waits, with a limit of 10, until the message text appears in the game's output.
        TestGame.until(game, "hello there", 10);
        assertTrue(game.apply("screen").contains("Pen" + tag));
        game.apply("quit");
    }

    @Test
    void loadingAWorldAppliesOfflineModeAndOpeningItToLanAppliesMaxPlayers() throws Exception {
        TestGame.useConfig("{\"offlineMode\":true,\"maxPlayers\":12}");
        // The server classes come from MixinClassLoader, so every call below is made by reflection
        // on the classes that loader returns.
        ClassLoader game = new standin.launch.MixinClassLoader(getClass().getClassLoader());
        Class<?> integrated = game.loadClass("net.minecraft.client.server.IntegratedServer");
        Class<?> gameType = game.loadClass("net.minecraft.world.level.GameType");
        Object server = integrated.getConstructor(String.class).newInstance("Mixed");

        assertEquals(true, integrated.getMethod("m_7038_").invoke(server));
        assertEquals(false, integrated.getMethod("m_129797_").invoke(server), "offline: no authentication");
        // Before m_7386_ succeeds, m_7418_ returns 8; afterwards it returns 12, the configured
        // maxPlayers.
        assertEquals(8, integrated.getMethod("m_7418_").invoke(server));
        assertEquals(true, integrated.getMethod("m_7386_", gameType, boolean.class, int.class)
                .invoke(server, gameType.getField("SURVIVAL").get(null), false, 0));
        assertEquals(12, integrated.getMethod("m_7418_").invoke(server));
        integrated.getMethod("halt").invoke(server);
    }

    @Test
    void theDedicatedServerAnswersItsConsole() throws Exception {
        TestGame.useConfig("{}");
        Function<String, String> console = net.minecraft.server.Main.start(0);
        String status = console.apply("tunnel status");
        assertTrue(status.contains("=== Tunnely Status ==="), status);
        assertTrue(status.contains("Authenticated: No"));
        // An unknown subcommand is answered with an error line, not an exception.
        assertTrue(console.apply("tunnel bogus").contains("Unknown or incomplete command"));
        assertEquals("Stopped", console.apply("stop"));
    }
}
