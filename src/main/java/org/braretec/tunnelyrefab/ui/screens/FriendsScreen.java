/*
 * Lets the player list, add and remove friends through SupabaseClient, with each network call on
 * its own named worker thread. addFriend, loadFriends and removeFriend each set statusMessage and
 * statusColor, start a thread, and post the outcome back through f_96541_.execute. That is where
 * the shared status fields and friendList are changed. A successful add or remove chains into
 * loadFriends, so the list is rebuilt from the server's answer rather than edited in place.
 * m_7856_ must build friendList before loadFriends runs, because loadFriends clears the list
 * before it starts its thread.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

public class FriendsScreen extends Screen {
    /**
     * Screen shown again when the Back button is pressed or m_7379_ runs.
     */
    private final Screen parent;
    private FriendListWidget friendList;
    private EditBox friendUsernameBox;
    /**
     * Drawn under the title on every frame and carries its own § colour code; every write in this
     * class sets statusColor alongside it so the two stay in step.
     */
    private String statusMessage = "§eLoading friends...";
    private int statusColor = 0xFFFF00;

    public FriendsScreen(Screen parent) {
        super(Component.m_237113_("Friends"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int inputWidth = 200;
        // Left edge of a 200-pixel input row centred on the screen. On a 400-wide screen this is
        // 200 - 100 = 100, so the box spans x 100..230 and the Add button spans x 235..295.
        int centerX = this.f_96543_ / 2 - inputWidth / 2;

        // Add friend input (Minecraft username)
        this.friendUsernameBox = new EditBox(
            this.f_96547_,
            centerX,
            this.f_96544_ - 95,
            inputWidth - 70,
            20,
            Component.m_237113_("Minecraft Username")
        );
        this.friendUsernameBox.m_94199_(16); // Minecraft usernames are max 16 characters
        this.friendUsernameBox.m_257771_(Component.m_237113_("Minecraft username"));
        this.m_142416_(this.friendUsernameBox);

        // Add button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Add"),
            button -> addFriend()
        ).m_252987_(centerX + inputWidth - 65, this.f_96544_ - 95, 60, 20).m_253136_());

        // Friend list
        this.friendList = new FriendListWidget(
            this.f_96541_,
            this.f_96543_,
            this.f_96544_,
            50,
            this.f_96544_ - 110,
            35
        );
        // Rows are 35 pixels tall between y=50 and height-110, which leaves the bottom strip for
        // the input row at height-95 and the buttons at height-50. The list is registered with
        // m_7787_, unlike the buttons, and m_88315_ draws it explicitly.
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

        // Starts the first fetch as soon as the widgets exist; friendList is already assigned
        // here, which loadFriends needs because it clears the list first.
        loadFriends();
    }

    private void addFriend() {
        // Trimmed so that spaces around the name neither fail the pattern check nor reach the
        // request.
        String username = friendUsernameBox.m_94155_().trim();

        // Empty input ends here with an error, and no thread or request is started.
        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            statusColor = 0xFF0000;
            return;
        }

        // Basic Minecraft username validation (3-16 alphanumeric + underscore)
        if (!username.matches("^[a-zA-Z0-9_]{3,16}$")) {
            // Anything outside 3 to 16 letters, digits or underscores, for example "ab" or
            // "bad-name", is rejected locally before any request is made.
            statusMessage = "§cInvalid Minecraft username";
            statusColor = 0xFF0000;
            System.err.println("[Tunnely UI] Invalid username format: " + username);
            return;
        }

        System.out.println("[Tunnely UI] ===== ADDING FRIEND =====");
        System.out.println("[Tunnely UI] Username: " + username);

        // Set before the thread starts so the player sees feedback at once; the posted result
        // overwrites it later.
        statusMessage = "§eSending friend request...";
        statusColor = 0xFFFF00;

        // The lambda captures the trimmed username, so later edits to the box do not change which
        // name is requested.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.sendFriendRequestByUsername(username);

                // Results are applied through f_96541_.execute, so the status fields, the edit box
                // and the list are changed there rather than on the worker thread.
                this.f_96541_.execute(() -> {
                    if (success) {
                        statusMessage = "§aFriend request sent to " + username + "!";
                        statusColor = 0x00FF00;
                        friendUsernameBox.m_94144_(""); // Clear input
                        System.out.println("[Tunnely UI] ✓ Friend request succeeded, reloading list");
                        loadFriends(); // Reload list immediately
                    } else {
                        // A false return covers both an unknown name and any other refusal; this
                        // screen does not tell them apart.
                        statusMessage = "§cUser not found or request failed";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Friend request failed for: " + username);
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception adding friend: " + e.getMessage());
                e.printStackTrace();
                // Exceptions from the client, such as network failures, show their message in the
                // status line, and the list is left untouched.
                this.f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AddFriend").start();
    }

    /**
     * Shows a loading message and empties the list at once, then fetches the full friend array on
     * a worker thread and rebuilds the rows when the result is posted back.
     */
    private void loadFriends() {
        System.out.println("[Tunnely UI] ===== LOADING FRIENDS =====");
        statusMessage = "§eLoading friends...";
        statusColor = 0xFFFF00;
        // Cleared up front so stale rows disappear while the request is in flight.
        friendList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.FriendListResult result = client.getFriends();

                this.f_96541_.execute(() -> {
                    // result.success decides between parsing result.data and showing result.error;
                    // only the success branch adds rows.
                    if (result.success) {
                        friendList.clear(); // an earlier load may have filled it meanwhile
                        try {
                            System.out.println("[Tunnely UI] Parsing friends data...");
                            // result.data must be a JSON array. Any other shape throws into the
                            // parse-failure branch below, and an element that fails midway stops
                            // further rows from being added.
                            JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + friends.size() + " friend(s)");

                            // An empty array counts as a success and gets its own grey message
                            // rather than an error.
                            if (friends.size() == 0) {
                                statusMessage = "§7No friends yet. Add some above!";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : friends) {
                                    JsonObject friend = element.getAsJsonObject();
                                    // Every element needs an "id", because it becomes the key
                                    // later passed to removeFriend; an element without one throws
                                    // into the parse-failure branch.
                                    String friendId = friend.get("id").getAsString();

                                    // Try to get minecraft_name from the friend object
                                    String minecraftName = "Unknown";
                                    // The name comes from the nested "friend" object's
                                    // "minecraft_name". A missing or JSON-null profile, or a
                                    // profile without that key, leaves "Unknown".
                                    if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                                        JsonObject friendProfile = friend.getAsJsonObject("friend");
                                        if (friendProfile.has("minecraft_name")) {
                                            minecraftName = friendProfile.get("minecraft_name").getAsString();
                                        }
                                    }

                                    // A missing status becomes "unknown", which the row then shows
                                    // with the Unknown label.
                                    String status = friend.has("status") ? friend.get("status").getAsString() : "unknown";

                                    System.out.println("[Tunnely UI] Friend: " + minecraftName + " (status: " + status + ")");

                                    friendList.addFriend(friendId, minecraftName, status);
                                }

                                // The count is the array size whatever the statuses are; for
                                // example, two accepted and one pending element give "3
                                // friend(s)".
                                statusMessage = "§a" + friends.size() + " friend(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse friends list";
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
        }, "Tunnely-LoadFriends").start();
    }

    /**
     * Removes the friend by the id stored in the row, then reloads the whole list on success.
     * Unlike addFriend it sets no status first, so the previous message stays until the result
     * arrives.
     */
    private void removeFriend(String friendId) {
        System.out.println("[Tunnely UI] ===== REMOVING FRIEND =====");
        System.out.println("[Tunnely UI] Friend ID: " + friendId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.removeFriend(friendId);

                this.f_96541_.execute(() -> {
                    if (success) {
                        statusMessage = "§aFriend removed";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Friend removed successfully");
                        loadFriends(); // Reload list
                    } else {
                        statusMessage = "§cFailed to remove friend";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to remove friend");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception removing friend: " + e.getMessage());
                e.printStackTrace();
                this.f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-RemoveFriend").start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the list, then the registered widgets via super, and
        // finally the text, so the title, status and label appear above everything else.
        this.m_280273_(graphics);
        this.friendList.m_88315_(graphics, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280137_(this.f_96547_, "§6§lManage Friends", this.f_96543_ / 2, 20, 0xFFFFFF);

        // Status message
        graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, 35, statusColor);

        // Input label
        graphics.m_280488_(this.f_96547_, "Add Friend (Minecraft name):", this.f_96543_ / 2 - 100, this.f_96544_ - 110, 0xFFFFFF);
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
     * Scrolling list of FriendEntry rows; clear and addFriend wrap the inherited members so the
     * outer screen can rebuild it.
     */
    private class FriendListWidget extends ObjectSelectionList<FriendListWidget.FriendEntry> {
        public FriendListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        public void clear() {
            this.m_93516_();
        }

        public void addFriend(String id, String name, String status) {
            this.m_7085_(new FriendEntry(id, name, status));
        }

        /**
         * One row per friend. The row owns its Remove button and positions and draws it itself,
         * because that button is never registered with the screen.
         */
        class FriendEntry extends ObjectSelectionList.Entry<FriendEntry> {
            private final String id;
            private final String name;
            private final String status;
            private final Button removeButton;

            public FriendEntry(String id, String name, String status) {
                this.id = id;
                this.name = name;
                this.status = status;

                // Created at 0,0, and m_6311_ moves it every time the row is drawn. The lambda
                // captures id, so a click removes this row's friend.
                this.removeButton = Button.m_253074_(
                    Component.m_237113_("Remove"),
                    button -> removeFriend(id)
                ).m_252987_(0, 0, 70, 20).m_253136_();
            }

            @Override
            public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                graphics.m_280488_(f_96547_, "§b" + name, left + 5, top + 5, 0xFFFFFF);

                // Show friend status
                String statusText = status.equals("accepted") ? "§a✓ Friends" :
                                   status.equals("pending") ? "§e⏳ Pending" : "§7Unknown";
                // Only "accepted" and "pending" get their own labels; any other status, including
                // the "unknown" fallback, shows as Unknown.
                graphics.m_280488_(f_96547_, statusText, left + 5, top + 18, 0xFFFFFF);

                // Pinned 80 pixels left of the row's right edge and 7 pixels down. For a row at
                // left 50 with width 300, the 70-wide button spans x 270..340, leaving 10 pixels
                // of margin.
                this.removeButton.m_252865_(left + width - 80);
                this.removeButton.m_253211_(top + 7);
                this.removeButton.m_88315_(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Clicks on the row go only to the button, and its return value reports whether
                // the click was handled.
                return this.removeButton.m_6375_(mouseX, mouseY, button);
            }

            @Override
            public Component m_142172_() {
                // Combines the name with the raw status, for example "Steve - pending".
                return Component.m_237113_(name + " - " + status);
            }
        }
    }
}
