/*
 * Lists game servers shared by the player's friends and starts a tunnelled connection when a row's
 * Join button is pressed. Loading works like the invites screen: a background thread calls
 * getFriendServers, and rows are built from the parsed JSON array on the client thread through
 * execute. Join splits the row's public endpoint into a relay URL and a session id. It hands them
 * to the ClientTunnelManager singleton along with success and error callbacks. Errors are sorted
 * by keyword into a ConnectionInfoScreen category, and that screen then replaces this one.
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
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;

public class JoinFriendsScreen extends Screen {
    private final Screen parent;
    private ServerListWidget serverList;
    /**
     * Written by the load callbacks and also directly by a row's joinServer, which runs on the
     * client thread after a button press.
     */
    private String statusMessage = "§eLoading servers...";
    private int statusColor = 0xFFFF00;
    private boolean isLoading = true;

    public JoinFriendsScreen(Screen parent) {
        super(Component.m_237113_("Join Friends"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Server list
        serverList = new ServerListWidget(this.f_96541_, this.f_96543_, this.f_96544_, 50, this.f_96544_ - 60, 40);
        // The layout matches the invites list but uses 40-pixel rows; each row draws three text
        // lines at offsets 5, 18 and 28.
        this.m_7787_(serverList);

        // Buttons
        this.m_142416_(Button.m_253074_(Component.m_237113_("🔄 Refresh"), button -> loadServers())
                .m_252987_(this.f_96543_ / 2 - 155, this.f_96544_ - 50, 100, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.f_96541_.m_91152_(parent))
                .m_252987_(this.f_96543_ / 2 + 55, this.f_96544_ - 50, 100, 20)
                .m_253136_());

        // Load servers
        loadServers();
    }

    /**
     * Marks loading, resets the status and clears the list before the request starts. Both the
     * result callback and the exception path set isLoading back to false.
     */
    private void loadServers() {
        System.out.println("[Tunnely UI] ===== LOADING FRIEND SERVERS =====");
        isLoading = true;
        statusMessage = "§eLoading servers...";
        statusColor = 0xFFFF00;
        serverList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getFriendServers();

                // All list and status changes run inside execute, so they happen on the client
                // thread.
                this.f_96541_.execute(() -> {
                    isLoading = false;

                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing server data...");
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " server(s)");

                            if (servers.size() == 0) {
                                statusMessage = "§7No active servers from friends";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement elem : servers) {
                                    JsonObject serverObj = elem.getAsJsonObject();
                                    // id is required. A missing key throws, switches to the
                                    // parse-failure status and keeps any rows already added.
                                    String id = serverObj.get("id").getAsString();

                                    // Get public endpoint
                                    String publicEndpoint = serverObj.has("public_endpoint")
                                            ? serverObj.get("public_endpoint").getAsString()
                                            : "N/A";

                                    // A missing public_endpoint becomes N/A, which joinServer
                                    // later rejects, and a missing game_mode becomes survival.
                                    String gameMode = serverObj.has("game_mode")
                                            ? serverObj.get("game_mode").getAsString()
                                            : "survival";

                                    // Get host name (try different structures)
                                    String hostName = "Unknown";
                                    // A non-null host object takes priority, and its
                                    // minecraft_name is used if present. host_name is read only
                                    // when no usable host object exists, so a host object without
                                    // minecraft_name leaves Unknown even when host_name is also
                                    // sent.
                                    if (serverObj.has("host") && !serverObj.get("host").isJsonNull()) {
                                        JsonObject hostObj = serverObj.getAsJsonObject("host");
                                        if (hostObj.has("minecraft_name")) {
                                            hostName = hostObj.get("minecraft_name").getAsString();
                                        }
                                    } else if (serverObj.has("host_name")) {
                                        hostName = serverObj.get("host_name").getAsString();
                                    }

                                    System.out.println("[Tunnely UI] Server: " + hostName + " @ " + publicEndpoint + " (" + gameMode + ")");

                                    serverList.addServer(id, hostName, publicEndpoint, gameMode);
                                }

                                statusMessage = "§aFound " + servers.size() + " server(s)";
                                statusColor = 0x00FF00;
                            }

                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing servers: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // On an unsuccessful result, its error text is shown after the red prefix.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load servers: " + result.error);
                    }
                });

            } catch (Exception e) {
                // Catches failures in creating the client or making the request. The status update
                // is still queued to the client thread so the loading text is replaced.
                System.err.println("[Tunnely UI] ✗ Exception loading servers: " + e.getMessage());
                e.printStackTrace();
                this.f_96541_.execute(() -> {
                    isLoading = false;
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadServers").start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Same draw order as the invites screen: background, list, the screen's buttons, then
        // title and status text on top.
        this.m_280273_(graphics);
        serverList.m_88315_(graphics, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280137_(this.f_96547_, "§6§lJoin Friends", this.f_96543_ / 2, 20, 0xFFFFFF);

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

    private class ServerListWidget extends ObjectSelectionList<ServerListWidget.ServerEntry> {

        public ServerListWidget(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
            super(minecraft, width, height, y0, y1, itemHeight);
        }

        public void clear() {
            this.m_93516_();
        }

        public void addServer(String id, String hostName, String publicEndpoint, String gameMode) {
            this.m_7085_(new ServerEntry(id, hostName, publicEndpoint, gameMode));
        }

        /**
         * Each row keeps the server's display fields and one 60-by-20 Join button. The button is
         * created at 0,0 and moved into place every frame, because it is not a screen child.
         */
        class ServerEntry extends ObjectSelectionList.Entry<ServerEntry> {
            private final String id;
            private final String hostName;
            private final String publicEndpoint;
            private final String gameMode;
            private final Button joinButton;

            public ServerEntry(String id, String hostName, String publicEndpoint, String gameMode) {
                this.id = id;
                this.hostName = hostName;
                this.publicEndpoint = publicEndpoint;
                this.gameMode = gameMode;

                // The button calls this entry's joinServer, which reads this row's endpoint and
                // host name.
                this.joinButton = Button.m_253074_(Component.m_237113_("Join"), button -> {
                    joinServer();
                }).m_252987_(0, 0, 60, 20).m_253136_();
            }

            /**
             * Runs on the client thread from a click, so it sets the status fields directly. It
             * checks and splits the endpoint, then hands off to the tunnel manager, whose
             * callbacks return to the client thread through execute.
             */
            private void joinServer() {
                // Endpoints that are null, the N/A placeholder set during parsing, or that contain
                // no slash are rejected before any splitting.
                System.out.println("[Tunnely UI] Join server requested for: " + publicEndpoint);

                // Endpoint format: scheme://host/session-id
                if (publicEndpoint == null || publicEndpoint.equals("N/A") || !publicEndpoint.contains("/")) {
                    statusMessage = "§cInvalid server endpoint";
                    statusColor = 0xFF0000;
                    return;
                }

                String relayUrl;
                String sessionId;

                if (publicEndpoint.contains("://")) {
                    // Full URL: relay URL up to the last slash, session id after it
                    int lastSlash = publicEndpoint.lastIndexOf('/');
                    // Rejects a URL whose last character is a slash, because the session id after
                    // it would be empty.
                    if (lastSlash <= 0 || lastSlash >= publicEndpoint.length() - 1) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    relayUrl = publicEndpoint.substring(0, lastSlash);
                    sessionId = publicEndpoint.substring(lastSlash + 1);
                } else {
                    // Legacy format: host:port/session-id
                    String[] parts = publicEndpoint.split("/", 2);
                    if (parts.length != 2) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    String relayHostPort = parts[0];
                    sessionId = parts[1];
                    relayUrl = "wss://" + relayHostPort;
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                }

                // Update status
                statusMessage = "§eConnecting to " + hostName + "'s server...";
                statusColor = 0xFFFF00;

                // Connect to the server
                ClientTunnelManager clientManager = ClientTunnelManager.getInstance();

                // Passes the relay URL, the session id, a no-argument success callback and an
                // error callback that receives a message. Both callbacks wrap their work in
                // execute before touching this screen.
                clientManager.connectToServer(
                    relayUrl,
                    sessionId,
                    () -> {
                        // Success
                        JoinFriendsScreen.this.f_96541_.execute(() -> {
                            statusMessage = "§aConnecting to Minecraft server...";
                            statusColor = 0x00FF00;
                            System.out.println("[Tunnely UI] Successfully connected to " + hostName + "'s server");
                        });
                    },
                    error -> {
                        // Error - show in UI with detailed information
                        JoinFriendsScreen.this.f_96541_.execute(() -> {
                            System.err.println("[Tunnely UI] Connection error: " + error);

                            // Categorize error and show appropriate screen
                            String errorType = categorizeError(error);
                            // The error screen replaces this one and is given this screen's parent
                            // as its back target, not this screen. A retry callback that re-runs
                            // joinServer on this same entry is passed only for the full and
                            // connection-failed categories; every other category gets null.
                            JoinFriendsScreen.this.f_96541_.m_91152_(new ConnectionInfoScreen(
                                JoinFriendsScreen.this.parent,
                                hostName + "'s Server",
                                errorType,
                                error,
                                errorType.equals(ConnectionInfoScreen.ERROR_FULL) || errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED)
                                    ? this::joinServer : null // Retry for certain errors
                            ));
                        });
                    }
                );
            }

            /**
             * Maps an error message to a category by case-insensitive keyword checks in a fixed
             * order, so the first matching branch wins; a null message maps to generic.
             */
            private String categorizeError(String errorMessage) {
                if (errorMessage == null) {
                    return ConnectionInfoScreen.ERROR_GENERIC;
                }

                String lowerError = errorMessage.toLowerCase();

                // Order matters. "Connection refused: wrong version" lowercases to text containing
                // "connection", so it becomes a connection failure before the version check is
                // reached. A message mentioning both "full" and "version" counts as full.
                if (lowerError.contains("full") || lowerError.contains("capacity")) {
                    return ConnectionInfoScreen.ERROR_FULL;
                } else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
                    return ConnectionInfoScreen.ERROR_NOT_AUTHORIZED;
                } else if (lowerError.contains("not found") || lowerError.contains("session not found")) {
                    return ConnectionInfoScreen.ERROR_NOT_FOUND;
                } else if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) {
                    return ConnectionInfoScreen.ERROR_CONNECTION_FAILED;
                } else if (lowerError.contains("incompatible") || lowerError.contains("version")) {
                    return ConnectionInfoScreen.ERROR_INCOMPATIBLE;
                } else {
                    return ConnectionInfoScreen.ERROR_GENERIC;
                }
            }

            @Override
            public void m_6311_(GuiGraphics graphics, int index, int y, int x, int rowWidth, int rowHeight,
                             int mouseX, int mouseY, boolean hovered, float partialTick) {
                // Host name, endpoint and game mode are drawn at 5, 18 and 28 pixels below the row
                // top, within the 40-pixel row height.
                graphics.m_280488_(JoinFriendsScreen.this.f_96547_, "§b" + hostName, x + 5, y + 5, 0xFFFFFF);
                graphics.m_280488_(JoinFriendsScreen.this.f_96547_, "§7" + publicEndpoint, x + 5, y + 18, 0xAAAAAA);
                graphics.m_280488_(JoinFriendsScreen.this.f_96547_, "§e" + gameMode, x + 5, y + 28, 0xFFFFFF);

                // Position and render join button
                joinButton.m_252865_(x + rowWidth - 70);
                // The Join button is moved each frame to 70 pixels left of the row's right edge
                // and 10 below its top. Clicks are tested against that last drawn position.
                joinButton.m_253211_(y + 10);
                joinButton.m_88315_(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Only the Join button receives clicks, and false is returned when it does not
                // handle the click.
                return joinButton.m_6375_(mouseX, mouseY, button);
            }

            @Override
            public Component m_142172_() {
                return Component.m_237113_(hostName + " - " + publicEndpoint);
            }
        }
    }
}
