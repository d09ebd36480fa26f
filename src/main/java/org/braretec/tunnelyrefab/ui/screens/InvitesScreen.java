/*
 * Shows the player's pending invites in a scrolling list, with accept and decline buttons on each
 * row and Refresh and Back buttons below. Each network call (load, accept, decline) runs on its
 * own named background thread with a new SupabaseClient. Each then hands its result back through
 * the Minecraft instance's execute, so statusMessage, statusColor and the list change only on the
 * client thread. A successful accept or decline calls loadInvites again, which empties the list
 * and rebuilds it from the server's JSON array. Rows call the outer screen's acceptInvite and
 * declineInvite with their own invite id.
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

public class InvitesScreen extends Screen {
    private final Screen parent;
    private InviteListWidget inviteList;
    /**
     * statusMessage and statusColor are always set as a pair, and the render method draws this
     * message centred under the title in this color.
     */
    private String statusMessage = "§eLoading invites...";
    private int statusColor = 0xFFFF00;

    public InvitesScreen(Screen parent) {
        super(Component.m_237113_("Invites"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Invite list
        inviteList = new InviteListWidget(this.f_96541_, this.f_96543_, this.f_96544_, 50, this.f_96544_ - 60, 45);
        // The list spans y 50 to height minus 60, with 45-pixel rows. It is registered here so it
        // receives input, but the render method draws it by hand before the screen's own widgets.
        this.m_7787_(inviteList);

        // Buttons
        this.m_142416_(Button.m_253074_(Component.m_237113_("🔄 Refresh"), button -> loadInvites())
                .m_252987_(this.f_96543_ / 2 - 155, this.f_96544_ - 50, 100, 20)
                .m_253136_());

        // Both 100-wide buttons sit 50 pixels above the bottom, placed symmetrically around the
        // centre. For a width of 400, Refresh covers x 45 to 145 and Back covers x 255 to 355.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.f_96541_.m_91152_(parent))
                .m_252987_(this.f_96543_ / 2 + 55, this.f_96544_ - 50, 100, 20)
                .m_253136_());

        // Load invites
        loadInvites();
    }

    /**
     * Resets the status and empties the list on the calling thread before the request starts, so
     * old rows disappear at once. It needs inviteList to exist, so it may only run after the setup
     * method has built the widget.
     */
    private void loadInvites() {
        System.out.println("[Tunnely UI] ===== LOADING INVITES =====");
        statusMessage = "§eLoading invites...";
        statusColor = 0xFFFF00;
        inviteList.clear();

        // getPendingInvites blocks, so it runs on a separate thread named Tunnely-LoadInvites;
        // nothing on this screen waits for it to finish.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.InviteListResult result = client.getPendingInvites();

                // Every change to the list or status fields is queued onto the client thread with
                // execute, because rendering reads them there.
                this.f_96541_.execute(() -> {
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing invite data...");
                            // result.data must be a JSON array; an object or malformed text throws
                            // here and ends in the parse catch below.
                            JsonArray invites = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + invites.size() + " invite(s)");

                            if (invites.size() == 0) {
                                statusMessage = "§7No pending invites";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement elem : invites) {
                                    JsonObject inviteObj = elem.getAsJsonObject();
                                    // id is required. A missing key makes get return null and this
                                    // call throws, so that invite and all later ones are skipped,
                                    // while rows added before it stay in the list.
                                    String id = inviteObj.get("id").getAsString();

                                    // A missing inviter or server name falls back to Unknown or
                                    // Server. A key that is present but holds JSON null still
                                    // throws on getAsString and leads to the parse-failure status.
                                    String inviterName = inviteObj.has("inviter_name")
                                            ? inviteObj.get("inviter_name").getAsString()
                                            : "Unknown";

                                    String serverName = inviteObj.has("server_name")
                                            ? inviteObj.get("server_name").getAsString()
                                            : "Server";

                                    System.out.println("[Tunnely UI] Invite: " + inviterName + " -> " + serverName);
                                    inviteList.addInvite(id, inviterName, serverName);
                                }

                                // The count shown is the array size, so three elements give "3
                                // pending invite(s)".
                                statusMessage = "§a" + invites.size() + " pending invite(s)";
                                statusColor = 0x00FF00;
                            }

                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse invites";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing invites: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // When the result is unsuccessful, its error text is shown unchanged after
                        // the red prefix.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load invites: " + result.error);
                    }
                });

            } catch (Exception e) {
                // Reached when creating the client or making the request throws. The exception is
                // logged on this thread, and the status update is still queued to the client
                // thread.
                System.err.println("[Tunnely UI] ✗ Exception loading invites: " + e.getMessage());
                e.printStackTrace();
                this.f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadInvites").start();
    }

    /**
     * Called from a row's check button with that row's id. Only a true result reloads the list, so
     * a failed accept leaves the rows as they were and shows a red message.
     */
    private void acceptInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== ACCEPTING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.acceptInvite(inviteId);

                this.f_96541_.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite accepted!";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite accepted successfully");
                        loadInvites();
                    } else {
                        statusMessage = "§cFailed to accept invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to accept invite");
                    }
                });

            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception accepting invite: " + e.getMessage());
                e.printStackTrace();
                this.f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AcceptInvite").start();
    }

    /**
     * Works like acceptInvite but calls declineInvite on the client, with the same threading,
     * status handling and reload on success.
     */
    private void declineInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== DECLINING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.declineInvite(inviteId);

                this.f_96541_.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite declined";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite declined successfully");
                        loadInvites();
                    } else {
                        statusMessage = "§cFailed to decline invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to decline invite");
                    }
                });

            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception declining invite: " + e.getMessage());
                e.printStackTrace();
                this.f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-DeclineInvite").start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order is background, then the invite list, then the screen's own buttons, then the
        // title and status text, so the text is drawn last.
        this.m_280273_(graphics);
        inviteList.m_88315_(graphics, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280137_(this.f_96547_, "§6§lInvites", this.f_96543_ / 2, 20, 0xFFFFFF);

        // Status
        graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, 35, statusColor);
    }

    @Override
    public void m_7379_() {
        // Closing goes back to the screen that opened this one.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Adds only clear and add helpers to the list. As an inner class, its entries can call the
     * outer screen's accept and decline methods and use its font.
     */
    private class InviteListWidget extends ObjectSelectionList<InviteListWidget.InviteEntry> {

        public InviteListWidget(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
            super(minecraft, width, height, y0, y1, itemHeight);
        }

        public void clear() {
            this.m_93516_();
        }

        public void addInvite(String id, String inviterName, String serverName) {
            this.m_7085_(new InviteEntry(id, inviterName, serverName));
        }

        /**
         * Each row keeps its invite id and two 30-by-20 buttons created at 0,0. The buttons are
         * not screen children, so the row positions them and forwards clicks to them itself.
         */
        class InviteEntry extends ObjectSelectionList.Entry<InviteEntry> {
            private final String id;
            private final String inviterName;
            private final String serverName;
            private final Button acceptButton;
            private final Button declineButton;

            public InviteEntry(String id, String inviterName, String serverName) {
                this.id = id;
                this.inviterName = inviterName;
                this.serverName = serverName;

                // Accept button
                this.acceptButton = Button.m_253074_(Component.m_237113_("✓"), button -> {
                    // The lambda captures this row's id, so each button acts on the invite shown
                    // in its own row.
                    acceptInvite(id);
                }).m_252987_(0, 0, 30, 20).m_253136_();

                // Decline button
                this.declineButton = Button.m_253074_(Component.m_237113_("✗"), button -> {
                    declineInvite(id);
                }).m_252987_(0, 0, 30, 20).m_253136_();
            }

            @Override
            public void m_6311_(GuiGraphics graphics, int index, int y, int x, int rowWidth, int rowHeight,
                             int mouseX, int mouseY, boolean hovered, float partialTick) {
                graphics.m_280488_(InvitesScreen.this.f_96547_, "§bFrom: §f" + inviterName, x + 5, y + 5, 0xFFFFFF);
                graphics.m_280488_(InvitesScreen.this.f_96547_, "§7Server: §e" + serverName, x + 5, y + 18, 0xFFFFFF);

                // Position and render buttons
                acceptButton.m_252865_(x + rowWidth - 70);
                // The buttons are placed every frame from the row's current position: accept 70
                // and decline 35 pixels left of the row's right edge, both 10 below its top. For a
                // row at x 50 with width 220, accept starts at x 200 and decline at 235.
                acceptButton.m_253211_(y + 10);
                acceptButton.m_88315_(graphics, mouseX, mouseY, partialTick);

                declineButton.m_252865_(x + rowWidth - 35);
                declineButton.m_253211_(y + 10);
                declineButton.m_88315_(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Hit-testing uses the positions set during the last render. The || stops once
                // accept takes the click, so decline is tested only when accept returns false, and
                // the result is false when neither button handles it.
                return acceptButton.m_6375_(mouseX, mouseY, button) ||
                       declineButton.m_6375_(mouseX, mouseY, button);
            }

            @Override
            public Component m_142172_() {
                // Builds a text description of the entry from the same two names the row displays.
                return Component.m_237113_("Invite from " + inviterName + " to " + serverName);
            }
        }
    }
}
