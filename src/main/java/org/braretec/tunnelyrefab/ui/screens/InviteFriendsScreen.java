/*
 * Lets the player send server invites to friends whose status is "accepted", using the serverId
 * the caller supplies. loadFriends fetches the whole friend array through SupabaseClient on a
 * worker thread. Through f_96541_.execute it then keeps only accepted elements and adds one row
 * for each, keyed by email. A row's Invite button calls inviteFriend, which sends serverId and
 * that email on its own thread and reports the outcome in the shared status fields without
 * reloading the list. m_7856_ creates friendList before calling loadFriends, which clears it
 * first.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

public class InviteFriendsScreen extends Screen {
    private final Screen parent;
    /**
     * The server the invites are for; it is fixed for the life of the screen and sent with every
     * invite.
     */
    private final String serverId;
    private FriendListWidget friendList;
    /**
     * Every write in this class sets statusColor alongside this text.
     */
    private String statusMessage = "§eLoading friends...";
    private int statusColor = 0xFFFF00;

    public InviteFriendsScreen(Screen parent, String serverId) {
        super(Component.m_237113_("Invite Friends"));
        this.parent = parent;
        this.serverId = serverId;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Friend list
        this.friendList = new FriendListWidget(
            this.f_96541_,
            this.f_96543_,
            this.f_96544_,
            50,
            this.f_96544_ - 60,
            35
        );
        // Rows are 35 pixels tall from y=50 down to height-60, just above the Refresh and Back
        // buttons at height-50.
        this.m_7787_(this.friendList);

        // Refresh button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("🔄 Refresh"),
            button -> loadFriends()
        ).m_252987_(this.f_96543_ / 2 - 155, this.f_96544_ - 50, 100, 20).m_253136_());

        // Back button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Back"),
            button -> this.f_96541_.m_91152_(parent)
        ).m_252987_(this.f_96543_ / 2 + 55, this.f_96544_ - 50, 100, 20).m_253136_());

        // First fetch, run once friendList exists.
        loadFriends();
    }

    private void loadFriends() {
        System.out.println("[Tunnely UI] ===== LOADING FRIENDS FOR INVITE =====");
        statusMessage = "§eLoading friends...";
        statusColor = 0xFFFF00;
        // Emptied at once so that no stale row can be invited while the fetch runs.
        friendList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.FriendListResult result = client.getFriends();

                this.f_96541_.execute(() -> {
                    if (result.success) {
                        friendList.clear(); // an earlier load may have filled it meanwhile
                        try {
                            System.out.println("[Tunnely UI] Parsing friends for invite...");
                            JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + friends.size() + " total friend(s)");

                            // Counts only rows actually added, so the messages can tell "no
                            // friends at all" apart from "friends, but none accepted".
                            int acceptedCount = 0;
                            if (friends.size() == 0) {
                                statusMessage = "§7No friends to invite";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : friends) {
                                    // Elements whose status is missing or anything other than
                                    // "accepted", such as "pending", are skipped and get no row.
                                    JsonObject friend = element.getAsJsonObject();
                                    // Only show accepted friends
                                    if (friend.has("status") && friend.get("status").getAsString().equals("accepted")) {
                                        // Try to get minecraft_name and email from the response
                                        String minecraftName = "Unknown";
                                        // Used when the element has no "friend_email". The row is
                                        // still added, and its Invite button sends this value.
                                        String friendEmail = "unknown@example.com";

                                        // Get Minecraft name
                                        if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                                            // A non-null nested "friend" profile takes priority.
                                            // Only when it is absent or JSON null is the flat
                                            // "friend_name" tried, so a profile without
                                            // "minecraft_name" stays "Unknown" even if
                                            // "friend_name" exists.
                                            JsonObject friendProfile = friend.getAsJsonObject("friend");
                                            if (friendProfile.has("minecraft_name")) {
                                                minecraftName = friendProfile.get("minecraft_name").getAsString();
                                            }
                                        } else if (friend.has("friend_name")) {
                                            minecraftName = friend.get("friend_name").getAsString();
                                        }

                                        // Get email for invite
                                        if (friend.has("friend_email")) {
                                            // The email comes only from the flat "friend_email"
                                            // key; it is the email, not the name, that the invite
                                            // request carries.
                                            friendEmail = friend.get("friend_email").getAsString();
                                        }

                                        System.out.println("[Tunnely UI] Available to invite: " + minecraftName);
                                        // One row for each accepted element, in array order.
                                        friendList.addFriend(friendEmail, minecraftName);
                                        acceptedCount++;
                                    }
                                }

                                // Reached only when the array was non-empty; for example, two
                                // pending friends give acceptedCount 0 and the grey message.
                                if (acceptedCount == 0) {
                                    statusMessage = "§7No accepted friends to invite";
                                    statusColor = 0xAAAAAA;
                                } else {
                                    statusMessage = "§aSelect friends to invite";
                                    statusColor = 0x00FF00;
                                }

                                System.out.println("[Tunnely UI] " + acceptedCount + " accepted friend(s) available");
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse friends";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing friends: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // The client's error text is shown unchanged in red.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load friends: " + result.error);
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception loading friends: " + e.getMessage());
                e.printStackTrace();
                this.f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadFriendsInvite").start();
    }

    /**
     * Shows a sending message at once, then calls sendInvite with serverId and the row's email on
     * a worker thread. friendName appears only in messages and logs, and the list is left as it is
     * afterwards.
     */
    private void inviteFriend(String friendEmail, String friendName) {
        System.out.println("[Tunnely UI] ===== INVITING FRIEND =====");
        System.out.println("[Tunnely UI] Friend: " + friendName + " (" + friendEmail + ")");
        System.out.println("[Tunnely UI] Server ID: " + serverId);

        statusMessage = "§eSending invite to " + friendName + "...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.sendInvite(serverId, friendEmail);

                // Posted through f_96541_.execute like the load; only the status fields change.
                this.f_96541_.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite sent to " + friendName + "!";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite sent successfully");
                    } else {
                        statusMessage = "§cFailed to send invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to send invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception sending invite: " + e.getMessage());
                e.printStackTrace();
                // Client exceptions show their message in the status line.
                this.f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-SendInvite").start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the list, then the registered buttons via super, and
        // the title and status last so they sit on top.
        this.m_280273_(graphics);
        this.friendList.m_88315_(graphics, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280137_(this.f_96547_, "§6§lInvite Friends to Server", this.f_96543_ / 2, 20, 0xFFFFFF);

        // Status message
        graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, 35, statusColor);
    }

    @Override
    public void m_7379_() {
        // Closing returns to parent rather than leaving no screen open.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Scrolling list of invite rows; clear and addFriend wrap the inherited members for
     * loadFriends.
     */
    private class FriendListWidget extends ObjectSelectionList<FriendListWidget.FriendEntry> {
        public FriendListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        public void clear() {
            this.m_93516_();
        }

        public void addFriend(String email, String name) {
            this.m_7085_(new FriendEntry(email, name));
        }

        /**
         * Row for one accepted friend. The row owns and draws its Invite button, which is not
         * registered with the screen.
         */
        class FriendEntry extends ObjectSelectionList.Entry<FriendEntry> {
            private final String email;
            private final String name;
            private final Button inviteButton;

            public FriendEntry(String email, String name) {
                this.email = email;
                this.name = name;

                // Created at 0,0 and moved on every draw. The lambda captures this row's email and
                // name.
                this.inviteButton = Button.m_253074_(
                    Component.m_237113_("Invite"),
                    button -> inviteFriend(email, name)
                ).m_252987_(0, 0, 60, 20).m_253136_();
            }

            @Override
            public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // Show friend's name
                graphics.m_280488_(f_96547_, "§b" + name, left + 5, top + 8, 0xFFFFFF);

                // Pinned 70 pixels left of the row's right edge. For a row at left 50 with width
                // 300, the 60-wide button spans x 280..340.
                this.inviteButton.m_252865_(left + width - 70);
                this.inviteButton.m_253211_(top + 7);
                this.inviteButton.m_88315_(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Clicks go only to the Invite button, which reports whether it handled them.
                return this.inviteButton.m_6375_(mouseX, mouseY, button);
            }

            @Override
            public Component m_142172_() {
                // Only the name is returned, since every row added by loadFriends is an accepted
                // friend.
                return Component.m_237113_(name);
            }
        }
    }
}
