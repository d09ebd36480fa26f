package org.braretec.tunnelyrefab.social;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Response;

import org.braretec.tunnelyrefab.TestGame;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageEncryption;
import org.braretec.tunnelyrefab.messaging.SupabaseRealtimeClient;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.realtime.RealtimeManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Two players on one backend; the game signs in as one, then the other. */
class SocialTest {
    private TunnelConfig config;
    private String aliceEmail;
    private String bobEmail;
    private String alice;
    private String bob;
    private String aliceName;
    private String bobName;

    @BeforeEach
    void twoPlayers() throws Exception {
        config = TestGame.useBackend();
        // The tag keeps player names apart across runs on one backend. nanoTime modulo 100000
        // leaves at most five digits, e.g. 1234567890123 gives 90123.
        String tag = Long.toString(System.nanoTime() % 100000);
        aliceName = "Alice" + tag;
        bobName = "Bob" + tag;
        aliceEmail = TestGame.newEmail();
        bobEmail = TestGame.newEmail();
        // Bob signs up first, so Alice, signed in last, is the user every test starts as.
        bob = TestGame.signUpAndIn(bobEmail, bobName);
        alice = TestGame.signUpAndIn(aliceEmail, aliceName);
    }

    /**
     * Asserts success with the server's error text before parsing, so a failed list call shows
     * that error rather than a JSON parse failure.
     */
    private static JsonArray rows(SupabaseClient.ListResult result) {
        assertTrue(result.success, result.error);
        return JsonParser.parseString(result.data).getAsJsonArray();
    }

    /**
     * Leaves the two as accepted friends, with Alice signed in again as the tests expect.
     */
    private void makeFriends() {
        assertTrue(new SupabaseClient().sendFriendRequestByUsername(bobName));
        TestGame.signIn(bobEmail, bobName);
        // Bob has exactly one pending request at this point, so the first row is Alice's.
        String requestId = rows(new SupabaseClient().getPendingFriendRequests()).get(0).getAsJsonObject().get("id").getAsString();
        assertTrue(new SupabaseClient().acceptFriendRequest(requestId));
        TestGame.signIn(aliceEmail, aliceName);
    }

    @Test
    void friendRequestIsPendingOnBothSidesThenAcceptedForBoth() {
        // The upper-cased name checks that lookup by username ignores case.
        assertTrue(new SupabaseClient().sendFriendRequestByUsername(bobName.toUpperCase()));
        JsonObject outgoing = rows(new SupabaseClient().getOutgoingFriendRequests()).get(0).getAsJsonObject();
        assertEquals(bob, outgoing.get("friend_id").getAsString());
        assertEquals(bobName, outgoing.getAsJsonObject("friend").get("minecraft_name").getAsString());

        TestGame.signIn(bobEmail, bobName);
        JsonObject incoming = rows(new SupabaseClient().getPendingFriendRequests()).get(0).getAsJsonObject();
        assertEquals(alice, incoming.get("user_id").getAsString());
        assertEquals(aliceName, incoming.getAsJsonObject("requester").get("minecraft_name").getAsString());
        // A request still pending must not show up in the friend list.
        assertEquals(0, rows(new SupabaseClient().getFriends()).size());
        assertTrue(new SupabaseClient().acceptFriendRequest(incoming.get("id").getAsString()));

        JsonObject bobsFriend = rows(new SupabaseClient().getFriends()).get(0).getAsJsonObject();
        assertEquals(aliceName, bobsFriend.getAsJsonObject("friend").get("minecraft_name").getAsString());
        // Once accepted, each side sees the other's email as friend_email.
        assertEquals(aliceEmail, bobsFriend.get("friend_email").getAsString());
        assertEquals(0, rows(new SupabaseClient().getPendingFriendRequests()).size());

        TestGame.signIn(aliceEmail, aliceName);
        JsonObject alicesFriend = rows(new SupabaseClient().getFriends()).get(0).getAsJsonObject();
        assertEquals(bobName, alicesFriend.getAsJsonObject("friend").get("minecraft_name").getAsString());
        assertEquals(bobEmail, alicesFriend.get("friend_email").getAsString());
        assertEquals("accepted", alicesFriend.get("status").getAsString());

        // Removing the friendship from one side must empty that side's list.
        assertTrue(new SupabaseClient().removeFriend(alicesFriend.get("id").getAsString()));
        assertEquals(0, rows(new SupabaseClient().getFriends()).size());
    }

    @Test
    void requestsToNobodyMyselfOrTwiceAreRefusedAndCancelledOnesVanish() {
        SupabaseClient client = new SupabaseClient();
        // Refused cases: an unknown name, one's own name, and a second request to the same player.
        assertFalse(client.sendFriendRequestByUsername("NoSuchPlayer"));
        assertFalse(client.sendFriendRequestByUsername(aliceName));
        assertTrue(client.sendFriendRequestByUsername(bobName));
        assertFalse(client.sendFriendRequestByUsername(bobName));

        TestGame.signIn(bobEmail, bobName);
        assertFalse(new SupabaseClient().sendFriendRequestByUsername(aliceName), "a request already exists the other way");

        TestGame.signIn(aliceEmail, aliceName);
        String id = rows(new SupabaseClient().getOutgoingFriendRequests()).get(0).getAsJsonObject().get("id").getAsString();
        // A cancelled request disappears from the outgoing list instead of staying with another
        // status.
        assertTrue(new SupabaseClient().cancelFriendRequest(id));
        assertEquals(0, rows(new SupabaseClient().getOutgoingFriendRequests()).size());
    }

    @Test
    void anInviteByEmailIsListedFlatForTheInviteeAndOpensTheServer() throws Exception {
        String serverId;
        // The server row is inserted through raw REST. Being invite_only keeps it off Bob's
        // friend-server list until he accepts.
        try (Response r = new SupabaseClient().makeAuthenticatedRequest("/rest/v1/servers", "POST",
                "{\"host_id\":\"" + alice + "\",\"server_name\":\"Alice's Base\",\"visibility\":\"invite_only\",\"is_active\":true}")) {
            assertTrue(r.isSuccessful());
        }
        try (Response r = new SupabaseClient().makeAuthenticatedRequest("/rest/v1/servers?host_id=eq." + alice + "&select=id", "GET", null)) {
            serverId = JsonParser.parseString(r.body().string()).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        }
        // An address with no account is refused; only a registered email can be invited.
        assertFalse(new SupabaseClient().sendInvite(serverId, "stranger@test.example"));
        assertTrue(new SupabaseClient().sendInvite(serverId, bobEmail));

        TestGame.signIn(bobEmail, bobName);
        assertEquals(0, rows(new SupabaseClient().getFriendServers()).size());
        JsonObject invite = rows(new SupabaseClient().getPendingInvites()).get(0).getAsJsonObject();
        // Invites come back flat, with inviter_name and server_name as plain fields rather than
        // nested objects.
        assertEquals(aliceName, invite.get("inviter_name").getAsString());
        assertEquals("Alice's Base", invite.get("server_name").getAsString());
        assertTrue(new SupabaseClient().acceptInvite(invite.get("id").getAsString()));

        assertEquals(0, rows(new SupabaseClient().getPendingInvites()).size());
        JsonObject server = rows(new SupabaseClient().getFriendServers()).get(0).getAsJsonObject();
        assertEquals(serverId, server.get("id").getAsString());
        assertEquals(aliceName, server.getAsJsonObject("host").get("minecraft_name").getAsString());
    }

    @Test
    void messagesComeNewestFirstAndCountUnreadUntilRead() {
        makeFriends();
        SupabaseClient client = new SupabaseClient();
        assertNotNull(client.sendMessage(bob, "first"));
        // sendMessage returns the new message's id, which markMessageAsRead takes further down.
        String second = client.sendMessage(bob, "second");

        TestGame.signIn(bobEmail, bobName);
        SupabaseClient bobs = new SupabaseClient();
        JsonArray messages = rows(bobs.getMessages(alice, 50));
        assertEquals("second", messages.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("first", messages.get(1).getAsJsonObject().get("content").getAsString());
        assertFalse(messages.get(0).getAsJsonObject().has("read_at"), "unread rows carry no read_at");
        // The limit caps the rows returned, so 1 yields only the newest message.
        assertEquals(1, rows(bobs.getMessages(alice, 1)).size());
        // Both messages start unread, and marking one read lowers the count by exactly one.
        assertEquals(2, bobs.getUnreadCount());
        assertTrue(bobs.markMessageAsRead(second));
        assertEquals(1, bobs.getUnreadCount());
    }

    @Test
    void aNewMessageReachesTheRecipientsRealtimeSubscribers() throws Exception {
        TestGame.signIn(bobEmail, bobName);
        List<JsonObject> direct = new CopyOnWriteArrayList<>();
        // Bob subscribes directly with his own JWT. The RealtimeManager started below is a second,
        // separate path to the same events.
        SupabaseRealtimeClient realtime = new SupabaseRealtimeClient(config.getSupabaseUrl(), TestGame.ANON_KEY,
                config.getUserJwtToken(), bob, direct::add);
        realtime.connectBlocking();
        List<JsonObject> viaManager = new CopyOnWriteArrayList<>();
        RealtimeManager.getInstance().addMessageListener(viaManager::add);
        assertTrue(RealtimeManager.getInstance().start());
        // Waits up to 50 × 20 ms = 1 s for the subscription, so the sends below happen only once
        // it is live.
        for (int i = 0; i < 50 && !realtime.isSubscribed(); i++) Thread.sleep(20);
        assertTrue(realtime.isSubscribed());

        TestGame.signIn(aliceEmail, aliceName);
        new SupabaseClient().sendMessage(bob, "ping");
        // Alice's note to herself must not reach Bob's subscription. The single entry in direct
        // proves delivery is filtered by recipient.
        new SupabaseClient().sendMessage(alice, "note to self");
        // Polls up to 100 × 20 ms = 2 s until both listeners have received something.
        for (int i = 0; i < 100 && (direct.isEmpty() || viaManager.isEmpty()); i++) Thread.sleep(20);

        RealtimeManager.getInstance().stop();
        realtime.disconnect();
        assertEquals(1, direct.size());
        assertEquals("ping", direct.get(0).get("content").getAsString());
        assertEquals(alice, direct.get(0).get("sender_id").getAsString());
        assertEquals("ping", viaManager.get(0).get("content").getAsString());
    }

    @Test
    void presenceHeartbeatShowsTheFriendOnline() {
        makeFriends();
        TestGame.signIn(bobEmail, bobName);
        // Bob's heartbeat writes last_seen, which Alice then reads through the nested friend
        // profile.
        assertTrue(new SupabaseClient().updatePresence());

        TestGame.signIn(aliceEmail, aliceName);
        JsonObject friend = rows(new SupabaseClient().getFriends()).get(0).getAsJsonObject().getAsJsonObject("friend");
        assertEquals(PresenceManager.OnlineStatus.ONLINE, PresenceManager.getOnlineStatus(friend.get("last_seen").getAsString()));
    }

    @Test
    void aMessageForAnotherKeyShowsAsWrongKeyAndOwnKeysDecrypt() throws Exception {
        Thread menuOpenedAgain = new Thread(EncryptionKeyManager::initializeKeys); // J7: the hub opened twice, both start the keys
        // A second initializeKeys racing this one must still end with a single key pair.
        menuOpenedAgain.start();
        assertTrue(EncryptionKeyManager.initializeKeys());
        // Read before the join, so the comparison below catches the other thread replacing the key
        // afterwards.
        String key = config.getPublicKey();
        menuOpenedAgain.join();
        assertEquals(key, config.getPublicKey(), "one key pair");
        assertEquals(key, new SupabaseClient().fetchPublicKey(alice));
        // Uploads an unrelated fresh key to make the database copy disagree. The repair must then
        // put the local key back.
        assertTrue(new SupabaseClient().uploadPublicKey(MessageEncryption.publicKeyToString(MessageEncryption.generateKeyPair().getPublic())));
        assertTrue(EncryptionKeyManager.verifyAndRepairPublicKey());
        assertEquals(key, new SupabaseClient().fetchPublicKey(alice), "another key in the database is replaced by ours");

        String mine = MessageEncryption.encryptWithKey("hello", config.getPublicKey());
        assertEquals("hello", EncryptionKeyManager.decryptMessage(mine));

        KeyPair other = MessageEncryption.generateKeyPair();
        String theirs = MessageEncryption.encryptWithKey("secret", MessageEncryption.publicKeyToString(other.getPublic()));
        // Ciphertext for a foreign key yields this fixed placeholder instead of an exception. Text
        // that is not ciphertext passes through unchanged.
        assertEquals("[🔒 Encrypted - Wrong key]", EncryptionKeyManager.decryptMessage(theirs));
        assertEquals("plain text", EncryptionKeyManager.decryptMessage("plain text"));
    }
}
