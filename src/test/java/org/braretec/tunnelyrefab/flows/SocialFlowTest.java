/*
 * Drives two game clients at once through the friend, chat, invite and notification screens. Each
 * client is a function that takes a text command (click, type, key, scroll, screen, quit) and
 * returns the screen it leads to as text. Each test starts a client for Bob and one for Alice and
 * alternates commands between them, using until to wait for text that the other side's action
 * should bring. Some preconditions are written straight into the Supabase tables and some outcomes
 * are read back from them. Per-test names and Bob's fresh email keep those table filters from
 * matching rows left by other tests.
 */
package org.braretec.tunnelyrefab.flows;

import static org.braretec.tunnelyrefab.TestGame.until;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.braretec.tunnelyrefab.TestGame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Two players, each in a client, as people would use Tunnely's social screens. */
class SocialFlowTest {
    /**
     * Suffix of up to five digits, taken from the nanosecond clock, so the player and world names
     * differ between test runs.
     */
    private String tag;
    private String alice;
    private String bob;
    /**
     * A new address for each test, so the invites filtered by it in the third test are only that
     * test's rows.
     */
    private String bobEmail;

    @BeforeEach
    void names() {
        tag = Long.toString(System.nanoTime() % 100000);
        alice = "Alice" + tag;
        bob = "Bob" + tag;
        bobEmail = TestGame.newEmail();
    }

    @Test
    void friendRequestAcceptChatAndToast() throws Exception {
        // Bob's client starts before Alice's, and his email is kept for the later table queries.
        Function<String, String> b = TestGame.playerClient(bobEmail, bob);
        Function<String, String> a = TestGame.playerClient(TestGame.newEmail(), alice);

        // J21: Alice adds Bob from Friends & Servers
        a.apply("click Tunnely");
        a.apply("click Friends & Servers");
        // A name that matches no player, so the add fails before the real request is sent.
        a.apply("type 1 NoSuchPlayer" + tag);
        a.apply("click + Add");
        until(a, "Failed", 5);
        a.apply("type 1 " + bob);
        a.apply("click + Add");
        String sent = until(a, "Request sent!", 5);
        // Alice's list now shows one outgoing request.
        assertTrue(sent.contains("Pending Sent (1)"), sent);

        // J22: Bob, playing a world, opens the menu and accepts from his Pending Requests
        java.nio.file.Files.createDirectories(java.nio.file.Paths.get("saves", "Play" + tag));
        b.apply("click Singleplayer");
        b.apply("click Play" + tag);
        b.apply("key U");
        b.apply("click Friends & Servers");
        // Alice's name shows up in Bob's pending requests.
        until(b, alice, 5);
        b.apply("click Accept");
        String friends = until(b, "Friends (1)", 5);
        assertTrue(friends.contains(alice), friends);
        // Two escapes close the friends screen and the menu, putting Bob back in his world, where
        // the chat toast is later expected.
        b.apply("key ESC");
        b.apply("key ESC");

        // J20, J29: Alice sees Bob online
        a.apply("click Refresh");
        String aliceFriends = until(a, "Friends (1)", 5);
        assertTrue(aliceFriends.contains(bob), aliceFriends);
        // "screen codes" keeps the Minecraft formatting codes: §a (green) before the dot and §f
        // (white) before the name.
        assertTrue(a.apply("screen codes").contains("§a● §f" + bob), "online: a green dot");

        // J26: Alice chats with Bob; the message is encrypted
        a.apply("click 💬 Chat");
        until(a, "Chat with " + bob, 5);
        // 1001 characters are typed; the box, shown in braces with a trailing underscore, keeps
        // only the first 1000.
        String capped = a.apply("type 1 " + "x".repeat(1001));
        assertTrue(capped.contains("{" + "x".repeat(1000) + "_}"), "the message box holds at most 1000 characters");
        a.apply("type 1 hello bob");
        a.apply("click Send");
        String chat = until(a, "hello bob", 5);
        assertTrue(chat.contains("Sent"), chat);

        // J27: Bob, playing, gets a toast; J28: the unread count in his friends list
        String toast = until(b, "💬 " + alice, 10);
        assertTrue(toast.contains("hello bob"), toast);
        b.apply("key U");
        b.apply("click Friends & Servers");
        // This wait is given a much longer limit than the others.
        until(b, "💬 1 unread", 35);
        b.apply("click 💬 Chat");
        String bobsChat = until(b, "hello bob", 5);
        // Either marker is accepted as the encryption notice.
        assertTrue(bobsChat.contains("End-to-end encryption enabled") || bobsChat.contains("🔒"), bobsChat);

        a.apply("quit");
        b.apply("quit");
    }

    @Test
    void manageFriendsRejectCancelAndRemove() throws Exception {
        Function<String, String> b = TestGame.playerClient(bobEmail, bob);
        Function<String, String> a = TestGame.playerClient(TestGame.newEmail(), alice);

        // J21 from the multiplayer hub, J25 the list marks
        a.apply("click Multiplayer");
        a.apply("click Tunnely");
        a.apply("click Manage Friends");
        a.apply("type 1 Nobody" + tag);
        a.apply("click Add");
        until(a, "User not found or request failed", 5);
        a.apply("type 1 " + bob);
        // Bob's real name is added this time.
        a.apply("click Add");
        until(a, "No friends yet", 5); // the list reloads: only accepted friends are listed here

        // J22 reject, then a new request that Alice cancels (J23)
        b.apply("click Tunnely");
        b.apply("click Friends & Servers");
        until(b, alice, 5);
        // Bob turns down the first request, so a second request from Alice can be cancelled later.
        b.apply("click Reject");
        until(b, "No friends yet", 5);
        a.apply("type 1 " + bob);
        a.apply("click Add");
        // Bob reloads so the second request shows.
        b.apply("click Refresh");
        until(b, "Pending Requests (1)", 5);
        // The steps below go back to the Tunnely screen and open Friends & Servers, because Manage
        // Friends lists only accepted friends and offers no Cancel.
        a.apply("key ESC");
        a.apply("click Back");
        a.apply("click Back");
        a.apply("click Tunnely");
        a.apply("click Friends & Servers");
        until(a, "Pending Sent (1)", 5);
        a.apply("click Cancel");
        until(a, "No friends yet", 5);

        // accepted, then removed from Manage Friends (J24)
        b.apply("type 1 " + alice);
        b.apply("click + Add");
        until(b, "Request sent!", 5);
        a.apply("click Refresh");
        until(a, "Pending Requests (1)", 5);
        a.apply("click Accept");
        until(a, "Friends (1)", 5);

        // J26 to a friend without an encryption key: the message goes, and says it went unencrypted
        com.google.gson.JsonObject noKey = new com.google.gson.JsonObject();
        // An empty public_key is written to Bob's profile row, found by name with a PostgREST eq
        // filter, so Alice's chat treats him as having no key.
        noKey.addProperty("public_key", "");
        TestGame.supabase().db.update("user_profiles", Map.of("minecraft_name", new ArrayDeque<>(List.of("eq." + bob))), noKey);
        a.apply("click 💬 Chat");
        until(a, "Friend has not enabled encryption yet", 5);
        a.apply("type 1 in the clear");
        a.apply("click Send");
        until(a, "Sent unencrypted", 5);
        a.apply("click Back");
        a.apply("key ESC");
        a.apply("key ESC");
        a.apply("click Multiplayer");
        a.apply("click Tunnely");
        a.apply("click Manage Friends");
        // The accepted friend now appears under the ✓ Friends heading of Manage Friends.
        assertTrue(until(a, "✓ Friends", 5).contains(bob));
        a.apply("click Remove");
        until(a, "No friends yet. Add some above!", 5);
        // Bob reloads to see that the removal reached his side too.
        b.apply("click Refresh");
        until(b, "No friends yet", 5);
        a.apply("quit");
        b.apply("quit");
    }

    @Test
    void hostInvitesAFriendWhoAcceptsAndNotificationsAreRead() throws Exception {
        Function<String, String> b = TestGame.playerClient(bobEmail, bob);
        Function<String, String> a = TestGame.playerClient(TestGame.newEmail(), alice);
        a.apply("click Tunnely");
        b.apply("click Tunnely");
        // Both clients are on the Tunnely screen before the helper makes them friends.
        TestGame.befriend(a, b, alice, bob);

        // J30: Alice hosts her world and invites Bob
        java.nio.file.Files.createDirectories(java.nio.file.Paths.get("saves", "Inv" + tag));
        a.apply("key ESC");
        a.apply("key ESC");
        a.apply("click Singleplayer");
        a.apply("click Inv" + tag);
        // Escape in the world opens the menu, which has the Tunnely entry that leads to Host Game.
        a.apply("key ESC");
        a.apply("click Tunnely");
        a.apply("click Host Game");
        a.apply("type 1 Alice's Realm");
        a.apply("click Start Hosting");
        a.apply("click OK");
        // The hosting screen offers an Invite Friends button once hosting has started.
        until(a, "[Invite Friends]", 10);
        a.apply("click Invite Friends");
        until(a, bob, 5);
        a.apply("click Invite");
        until(a, "Invite sent to " + bob + "!", 5);

        // J31: Bob sees the invite, accepts it, and declines a second one
        b.apply("key ESC");
        b.apply("click Invites");
        assertTrue(until(b, "From: " + alice, 5).contains("Server: Alice's Realm"));
        b.apply("click ✓");
        until(b, "No pending invites", 5);
        // A second invite to the same friend, this one to be declined.
        a.apply("click Invite");
        until(a, "Invite sent to " + bob + "!", 5);
        b.apply("click 🔄 Refresh");
        until(b, "From: " + alice, 5);
        b.apply("click ✗");
        until(b, "No pending invites", 5);
        List<String> statuses = new ArrayList<>();
        // Bob's invites in the order they were created: the accepted one, then the declined one.
        // Because his email is new for this test, exactly these two rows are expected.
        TestGame.supabase().db.select("invites", Map.of("invitee_email", new ArrayDeque<>(List.of("eq." + bobEmail)),
                "order", new ArrayDeque<>(List.of("created_at.asc")))).forEach(i -> statuses.add(i.getAsJsonObject().get("status").getAsString()));
        assertEquals(List.of("accepted", "declined"), statuses);

        // J32: Bob's bell shows his world notifications; reading one, then all
        String me = TestGame.supabase().db.select("user_profiles", Map.of("minecraft_name", new ArrayDeque<>(List.of("eq." + bob))))
                .get(0).getAsJsonObject().get("id").getAsString();
        // Five unread rows, four clean scans and one quarantine, so the bell should show 5.
        for (String type : new String[]{"scan_clean", "scan_clean", "scan_clean", "scan_clean", "world_quarantined"}) {
            com.google.gson.JsonObject n = new com.google.gson.JsonObject();
            n.addProperty("user_id", me);
            n.addProperty("type", type);
            n.addProperty("title", type.equals("scan_clean") ? "Scan passed" : "World quarantined");
            n.addProperty("message", "About your world");
            n.addProperty("is_read", false);
            TestGame.supabase().db.insert("world_notifications", n, null, false, "*");
        }
        b.apply("click Back");
        b.apply("key ESC");
        b.apply("click Tunnely");
        until(b, "🔔", 5);
        // The bell's count shows somewhere on the screen.
        assertTrue(b.apply("screen").contains("5"));
        b.apply("click 🔔");
        until(b, "World quarantined", 5);
        // One notification is read alone, then the rest in a single step.
        b.apply("click Scan passed");
        b.apply("click Mark All Read");
        assertTrue(b.apply("click Close").startsWith("== TunnelyMainScreen =="));
        // No unread rows remain for Bob.
        assertEquals(0, TestGame.supabase().db.count("world_notifications", Map.of("user_id", new ArrayDeque<>(List.of("eq." + me)),
                "is_read", new ArrayDeque<>(List.of("eq.false")))));
        a.apply("quit");
        b.apply("quit");
    }
}
