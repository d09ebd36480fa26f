/*
 * Shows a two-tab screen: one tab lists incoming friend requests, accepted friends and sent
 * requests, and the other lists servers hosted by friends, all fetched through SupabaseClient.
 * Loading and every action (add, remove, accept, reject, cancel, join) run on their own named
 * Thread. Results are parsed from JSON into FriendsDataModels entries, and the list fields are
 * replaced through f_96541_.execute rather than assigned on the worker. Rows are drawn by hand,
 * and m_6375_ rebuilds the same row layout (20-pixel headers, 40-pixel rows, 10-pixel gaps, scroll
 * offset) to find which drawn button was hit, so drawing and hit-testing must change together. A
 * listener registered with MessageManager in m_7856_ feeds the unread count into the status line
 * and is removed in m_7379_ before returning to parent.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.models.FriendsDataModels;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * UnifiedFriendsScreen - Combined Friends and Friend Servers screen
 * Features a tabbed interface with Friends list and Discovered Servers
 */
public class UnifiedFriendsScreen extends Screen {
    /**
     * Screen passed to f_96541_.m_91152_ by m_7379_ when leaving; it is also not the parent of
     * ChatScreen or ConnectionInfoScreen, which receive this screen instead.
     */
    private final Screen parent;
    
    // UI State
    private enum Tab { FRIENDS, SERVERS }
    /**
     * Decides which list m_88315_ draws, which list m_6375_ hit-tests and which summary
     * updateStatusMessage builds.
     */
    private Tab currentTab = Tab.FRIENDS;
    
    // Data
    private List<FriendsDataModels.FriendEntry> acceptedFriends = new ArrayList<>();
    /**
     * Like acceptedFriends, each list is replaced by a complete new list built on a worker and
     * assigned inside f_96541_.execute, so rendering and click handling read either the old list
     * or the fully built new one.
     */
    private List<FriendsDataModels.PendingRequestEntry> incomingRequests = new ArrayList<>();
    private List<FriendsDataModels.PendingRequestEntry> outgoingRequests = new ArrayList<>();
    private List<FriendsDataModels.ServerEntry> activeServers = new ArrayList<>();
    
    /**
     * Text is read and trimmed by addFriend and cleared only after a request succeeds.
     */
    private EditBox addFriendBox;
    /**
     * Pixels subtracted from the content top by both rendering and click hit-testing. m_6050_
     * keeps it at zero or above, and switchTab resets it to 0.
     */
    private int scrollOffset = 0;
    /**
     * Row pitch in pixels. Backgrounds are drawn ITEM_HEIGHT - 2 tall to leave a 2-pixel gap,
     * while click detection uses the full 40 pixels per row.
     */
    private final int ITEM_HEIGHT = 40;
    
    /**
     * Carries its own § formatting codes, which are drawn together with statusColor. It stays
     * "Loading..." until the first updateStatusMessage call queued by loadData.
     */
    private String statusMessage = "§eLoading...";
    private int statusColor = 0xFFFF55;
    
    // Unread message tracking
    private int unreadMessageCount = 0;
    /**
     * Kept as a field so the very same instance given to subscribeToUnreadCount can be passed to
     * unsubscribeFromUnreadCount. Each update is moved into f_96541_.execute before it changes
     * unreadMessageCount and rebuilds the status text.
     */
    private final Consumer<Integer> unreadCountListener = count -> f_96541_.execute(() -> {
        unreadMessageCount = count;
        updateStatusMessage();
    });
    
    /**
     * Only stores parent and the title. Widgets, subscription and loading all wait for m_7856_.
     */
    public UnifiedFriendsScreen(Screen parent) {
        super(Component.m_237113_("Friends & Servers"));
        this.parent = parent;
    }
    
    /**
     * Lays out widgets from the current f_96543_ and f_96544_: the two 150-wide tab buttons sit at
     * centerX - 155 and centerX + 5, which are the same x values m_88315_ uses for the active-tab
     * bar. Then it subscribes the unread listener and starts the first load.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        int centerX = f_96543_ / 2;
        
        // Tab buttons at top
        m_142416_(Button.m_253074_(Component.m_237113_("👥 Friends"), btn -> switchTab(Tab.FRIENDS))
            .m_252987_(centerX - 155, 35, 150, 20)
            .m_253136_());
        
        // The Servers button starts 10 pixels right of where the Friends button ends (centerX -
        // 5), giving a gap centred on the screen.
        m_142416_(Button.m_253074_(Component.m_237113_("🎮 Servers"), btn -> switchTab(Tab.SERVERS))
            .m_252987_(centerX + 5, 35, 150, 20)
            .m_253136_());
        
        // Add Friend section at bottom
        addFriendBox = new EditBox(f_96547_, centerX - 105, f_96544_ - 95, 140, 20, Component.m_237113_("Username"));
        addFriendBox.m_94199_(16);
        addFriendBox.m_257771_(Component.m_237113_("Add friend..."));
        m_142416_(addFriendBox);
        
        // The add box spans centerX - 105 to centerX + 35, so this 60-wide button begins 5 pixels
        // to its right on the same row.
        m_142416_(Button.m_253074_(Component.m_237113_("+ Add"), btn -> addFriend())
            .m_252987_(centerX + 40, f_96544_ - 95, 60, 20)
            .m_253136_());
        
        // Refresh and Back buttons
        m_142416_(Button.m_253074_(Component.m_237113_("🔄 Refresh"), btn -> loadData())
            .m_252987_(centerX - 105, f_96544_ - 50, 100, 20)
            .m_253136_());
        
        // Routes through m_7379_, so the Back button also removes the unread listener before the
        // parent screen is shown.
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), btn -> m_7379_())
            .m_252987_(centerX + 5, f_96544_ - 50, 100, 20)
            .m_253136_());
        
        // Subscribe to unread message count updates
        MessageManager.getInstance()
            .subscribeToUnreadCount(unreadCountListener);
        
        // Starts the background fetch. Until its queued updates run, the lists are empty and the
        // status reads "Loading...".
        loadData();
    }
    
    /**
     * Does nothing when the tab is already active. Otherwise it resets scrolling, because each
     * tab's rows start at the content top, and rebuilds the status line for the new tab.
     */
    private void switchTab(Tab tab) {
        if (currentTab != tab) {
            currentTab = tab;
            scrollOffset = 0;
            updateStatusMessage();
        }
    }
    
    /**
     * Sets "Loading..." at once on the calling thread. A single worker then fetches friends and
     * servers one after the other.
     */
    private void loadData() {
        statusMessage = "§eLoading...";
        
        new Thread(() -> {
            loadFriendsData();
            loadServersData();
            
            // This status rebuild is queued after every list assignment that the two loaders
            // queued earlier on this same worker.
            f_96541_.execute(() -> updateStatusMessage());
        }, "Tunnely-LoadData").start();
    }
    
    /**
     * Runs three independent requests on whatever worker calls it. A list is replaced only when
     * its request reports success, so a failed request keeps the old list. Any parsing exception
     * jumps to the single catch and skips the stages still to come. It never calls
     * updateStatusMessage itself.
     */
    private void loadFriendsData() {
        try {
            SupabaseClient client = new SupabaseClient();
            String currentUserId = TunnelConfig.getInstance().getSupabaseUserId();
            
            // Load friends
            SupabaseClient.FriendListResult friendsResult = client.getFriends();
            if (friendsResult.success) {
                List<FriendsDataModels.FriendEntry> newFriends = new ArrayList<>();
                JsonArray friendsArray = JsonParser.parseString(friendsResult.data).getAsJsonArray();
                
                for (JsonElement elem : friendsArray) {
                    JsonObject f = elem.getAsJsonObject();
                    String id = f.get("id").getAsString();
                    String userId = f.get("user_id").getAsString();
                    String friendIdInRow = f.get("friend_id").getAsString();
                    
                    // Each friendship row stores both users, and the friend is the side that is
                    // not the current user. For example, with user_id A and friend_id B, current
                    // user A gives B and current user B gives A.
                    boolean weAreUser = userId.equals(currentUserId);
                    String actualFriendId = weAreUser ? friendIdInRow : userId;
                    String username = extractUsername(f, "friend");
                    
                    // Extract online status from last_seen
                    PresenceManager.OnlineStatus status = PresenceManager.OnlineStatus.OFFLINE;
                    if (f.has("friend") && !f.get("friend").isJsonNull()) {
                        JsonObject friendProfile = f.getAsJsonObject("friend");
                        if (friendProfile.has("last_seen") && !friendProfile.get("last_seen").isJsonNull()) {
                            String lastSeen = friendProfile.get("last_seen").getAsString();
                            status = PresenceManager.getOnlineStatus(lastSeen);
                        }
                    }
                    
                    newFriends.add(new FriendsDataModels.FriendEntry(id, actualFriendId, username, status));
                }
                
                // The completed list is handed over through f_96541_.execute rather than assigned
                // here on the worker.
                f_96541_.execute(() -> acceptedFriends = newFriends);
            }
            
            // Load incoming requests
            SupabaseClient.FriendListResult incomingResult = client.getPendingFriendRequests();
            if (incomingResult.success) {
                List<FriendsDataModels.PendingRequestEntry> newIncoming = new ArrayList<>();
                JsonArray requestsArray = JsonParser.parseString(incomingResult.data).getAsJsonArray();
                
                for (JsonElement elem : requestsArray) {
                    JsonObject r = elem.getAsJsonObject();
                    String id = r.get("id").getAsString();
                    String requestUserId = r.get("user_id").getAsString();
                    String username = extractUsername(r, "requester");
                    newIncoming.add(new FriendsDataModels.PendingRequestEntry(id, requestUserId, username, true));
                }
                
                f_96541_.execute(() -> incomingRequests = newIncoming);
            }
            
            // Load outgoing requests
            SupabaseClient.FriendListResult outgoingResult = client.getOutgoingFriendRequests();
            if (outgoingResult.success) {
                List<FriendsDataModels.PendingRequestEntry> newOutgoing = new ArrayList<>();
                JsonArray requestsArray = JsonParser.parseString(outgoingResult.data).getAsJsonArray();
                
                for (JsonElement elem : requestsArray) {
                    JsonObject r = elem.getAsJsonObject();
                    String id = r.get("id").getAsString();
                    String requestFriendId = r.get("friend_id").getAsString();
                    String username = extractUsername(r, "friend");
                    newOutgoing.add(new FriendsDataModels.PendingRequestEntry(id, requestFriendId, username, false));
                }
                
                f_96541_.execute(() -> outgoingRequests = newOutgoing);
            }
            
        } catch (Exception e) {
            System.err.println("[Tunnely] Error loading friends: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Returns minecraft_name from the nested profile object. It returns "Unknown" when the profile
     * key is missing, is JSON null, or lacks minecraft_name.
     */
    private String extractUsername(JsonObject obj, String profileField) {
        if (obj.has(profileField) && !obj.get(profileField).isJsonNull()) {
            JsonObject profile = obj.getAsJsonObject(profileField);
            if (profile.has("minecraft_name")) {
                return profile.get("minecraft_name").getAsString();
            }
        }
        return "Unknown";
    }
    
    /**
     * Detects the client's compatibility once per load and compares every server against it. Only
     * a successful result replaces activeServers.
     */
    private void loadServersData() {
        try {
            SupabaseClient client = new SupabaseClient();
            SupabaseClient.ServerListResult result = client.getFriendServers();
            
            if (result.success) {
                List<FriendsDataModels.ServerEntry> newServers = new ArrayList<>();
                JsonArray serversArray = JsonParser.parseString(result.data).getAsJsonArray();
                CompatibilityDetector.CompatibilityInfo clientCompat = CompatibilityDetector.detect();
                
                for (JsonElement elem : serversArray) {
                    JsonObject server = elem.getAsJsonObject();
                    String serverId = server.get("id").getAsString();
                    // Servers whose public_endpoint is missing or JSON null are skipped entirely,
                    // because joinServer needs the endpoint.
                    String endpoint = server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull()
                        ? server.get("public_endpoint").getAsString() : null;
                    
                    if (endpoint == null) continue;
                    
                    // These defaults apply only when the key is absent. A key that is present but
                    // JSON null is not treated the same way here.
                    String gameMode = server.has("game_mode") ? server.get("game_mode").getAsString() : "survival";
                    String serverName = server.has("server_name") ? server.get("server_name").getAsString() : "Server";
                    String hostName = extractUsername(server, "host");
                    
                    // The four compatibility fields may each be null, and they are passed through
                    // as null to CompatibilityInfo.
                    String mcVersion = getStringOrNull(server, "minecraft_version");
                    String modLoader = getStringOrNull(server, "mod_loader");
                    String modpackId = getStringOrNull(server, "modpack_id");
                    String modpackVersion = getStringOrNull(server, "modpack_version");
                    
                    CompatibilityDetector.CompatibilityInfo serverCompat = new CompatibilityDetector.CompatibilityInfo(
                        mcVersion, modLoader, modpackId, modpackVersion
                    );
                    
                    // Compatibility is computed once at load time. It then sets row colour, Join
                    // button colour and the compatible count in the status line.
                    boolean isCompatible = clientCompat.isCompatibleWith(serverCompat);
                    
                    newServers.add(new FriendsDataModels.ServerEntry(serverId, endpoint, hostName, serverName, gameMode, serverCompat, isCompatible));
                }
                
                f_96541_.execute(() -> activeServers = newServers);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Error loading servers: " + e.getMessage());
        }
    }
    
    /**
     * Gives null when the key is absent or holds JSON null, and otherwise the value as a string.
     */
    private String getStringOrNull(JsonObject obj, String field) {
        return obj.has(field) && !obj.get(field).isJsonNull() ? obj.get(field).getAsString() : null;
    }
    
    /**
     * For Friends, parts are joined with " • " only when a later part follows. For example, unread
     * 2, pending 1 and 3 friends give "§e💬 2 unread • §e1 pending • §73 friends" in yellow, while
     * 0/0/1 gives "§71 friend" in grey. For Servers, 3 servers with 2 compatible give "§73 servers
     * • §a2 compatible".
     */
    private void updateStatusMessage() {
        if (currentTab == Tab.FRIENDS) {
            int total = acceptedFriends.size();
            int pending = incomingRequests.size();
            
            StringBuilder status = new StringBuilder();
            
            // Show unread count first if there are any
            if (unreadMessageCount > 0) {
                status.append("§e💬 ").append(unreadMessageCount).append(" unread");
                if (pending > 0 || total > 0) {
                    status.append(" • ");
                }
            }
            
            if (pending > 0) {
                status.append("§e").append(pending).append(" pending");
                if (total > 0) status.append(" • ");
            }
            if (total > 0) {
                status.append("§7").append(total).append(" friend").append(total != 1 ? "s" : "");
            }
            if (status.length() == 0) {
                status.append("§7No friends yet");
            }
            statusMessage = status.toString();
            statusColor = (unreadMessageCount > 0 || pending > 0) ? 0xFFFF55 : 0xAAAAAA;
        } else {
            int total = activeServers.size();
            long compatible = activeServers.stream().filter(s -> s.isCompatible).count();
            statusMessage = total == 0 ? "§7No active servers" 
                : "§7" + total + " server" + (total != 1 ? "s" : "") + " • §a" + compatible + " compatible";
            statusColor = 0xAAAAAA;
        }
    }
    
    // === FRIENDS FUNCTIONS ===
    
    private void addFriend() {
        // Names must be 3 to 16 letters, digits or underscores after trimming. For example, "ab"
        // is rejected, "Steve_01" passes, and "bad name" fails on the space.
        String username = addFriendBox.m_94155_().trim();
        if (username.isEmpty() || !username.matches("^[a-zA-Z0-9_]{3,16}$")) {
            statusMessage = "§cInvalid username";
            statusColor = 0xFF5555;
            return;
        }
        
        // The request runs on its own worker. The result text is queued through f_96541_.execute,
        // and on success the friend lists are reloaded on the same worker so the new entry appears
        // under Pending Sent.
        statusMessage = "§eSending...";
        new Thread(() -> {
            boolean success = new SupabaseClient().sendFriendRequestByUsername(username);
            f_96541_.execute(() -> {
                statusMessage = success ? "§aRequest sent!" : "§cFailed";
                statusColor = success ? 0x55FF55 : 0xFF5555;
                if (success) {
                    addFriendBox.m_94144_("");
                }
            });
            // The reload only replaces lists, so the "Request sent!" text remains until something
            // else calls updateStatusMessage.
            if (success) loadFriendsData();
        }, "Tunnely-AddFriend").start();
    }
    
    /**
     * The id passed in is the friendship row's id, not the friend's user id. A failure leaves the
     * status text unchanged.
     */
    private void removeFriend(String id, String username) {
        new Thread(() -> {
            boolean success = new SupabaseClient().removeFriend(id);
            f_96541_.execute(() -> {
                if (success) {
                    statusMessage = "§aRemoved " + username;
                }
            });
            if (success) loadFriendsData();
        }, "Tunnely-Remove").start();
    }
    
    /**
     * The id is the request row's id. On success the status shows "Accepted!" and the lists are
     * reloaded so the entry moves from Pending Requests to Friends.
     */
    private void acceptRequest(String id, String username) {
        new Thread(() -> {
            boolean success = new SupabaseClient().acceptFriendRequest(id);
            f_96541_.execute(() -> {
                if (success) {
                    statusMessage = "§aAccepted!";
                }
            });
            if (success) loadFriendsData();
        }, "Tunnely-Accept").start();
    }
    
    /**
     * Reports nothing either way, and only reloads the lists when the rejection succeeds.
     */
    private void rejectRequest(String id) {
        new Thread(() -> {
            boolean success = new SupabaseClient().rejectFriendRequest(id);
            if (success) loadFriendsData();
        }, "Tunnely-Reject").start();
    }
    
    /**
     * Like rejectRequest, it is silent and reloads only on success. The id is the outgoing request
     * row's id.
     */
    private void cancelRequest(String id) {
        new Thread(() -> {
            boolean success = new SupabaseClient().cancelFriendRequest(id);
            if (success) loadFriendsData();
        }, "Tunnely-Cancel").start();
    }
    
    // === SERVER FUNCTIONS ===
    
    private void joinServer(String id, String endpoint) {
        // Get server host name for error messages
        String serverName = "Friend's Server";
        // Looks up the host name by server id for the title of the error screen, and falls back to
        // "Friend's Server" when the id is no longer in activeServers.
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (server.id.equals(id)) {
                serverName = server.hostName + "'s Server";
                break;
            }
        }
        // A final copy is needed because the lambdas below capture it.
        final String finalServerName = serverName;
        
        new Thread(() -> {
            try {
                ClientTunnelManager manager = ClientTunnelManager.getInstance();
                // The last '/' segment is cut off the endpoint, so "a/b/c" becomes "a/b". An
                // endpoint with no '/' makes substring throw, which lands in the catch below. Both
                // callbacks queue their work through f_96541_.execute.
                manager.connectToServer(endpoint.substring(0, endpoint.lastIndexOf('/')), id, 
                    () -> f_96541_.execute(() -> statusMessage = "§aConnected!"),
                    errorMsg -> f_96541_.execute(() -> {
                        System.err.println("[Tunnely UI] Connection error: " + errorMsg);
                        // Parse error to determine type
                        String errorType = categorizeError(errorMsg);
                        // Opens ConnectionInfoScreen with this screen as its parent. A retry
                        // action that calls joinServer again is passed only for ERROR_FULL and
                        // ERROR_CONNECTION_FAILED; every other type gets null.
                        f_96541_.m_91152_(new ConnectionInfoScreen(
                            this, 
                            finalServerName, 
                            errorType, 
                            errorMsg, 
                            errorType.equals(ConnectionInfoScreen.ERROR_FULL) || errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED) ? () -> joinServer(id, endpoint) : null
                        ));
                    })
                );
            } catch (Exception e) {
                // An exception thrown before or during the connect call also opens the info
                // screen, but never with a retry action. A null message ends up as ERROR_GENERIC.
                f_96541_.execute(() -> {
                    String errorType = categorizeError(e.getMessage());
                    f_96541_.m_91152_(new ConnectionInfoScreen(
                        this, 
                        finalServerName, 
                        errorType, 
                        e.getMessage(), 
                        null
                    ));
                });
            }
        }, "Tunnely-Join").start();
    }
    
    /**
     * Matches keywords case-insensitively and returns the first match, so order matters.
     * "Connection lost: server full" is ERROR_FULL, not a connection failure, and "connection
     * refused: version mismatch" is ERROR_CONNECTION_FAILED, not incompatible. With no keyword, or
     * null, the result is ERROR_GENERIC.
     */
    private String categorizeError(String error) {
        if (error == null) return ConnectionInfoScreen.ERROR_GENERIC;
        
        String lowerError = error.toLowerCase();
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
        }
        
        return ConnectionInfoScreen.ERROR_GENERIC;
    }
    
    // === RENDERING ===
    
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawing order: m_280273_, title, widgets via super, active-tab bar, the tab's rows, then
        // the status line and the "Add Friend:" label.
        m_280273_(g);
        
        int centerX = f_96543_ / 2;
        
        // Title
        g.m_280137_(f_96547_, "§6§lFriends & Servers", centerX, 15, 0xFFFFFF);
        
        // Tab buttons (rendered by Minecraft)
        super.m_88315_(g, mouseX, mouseY, partialTick);
        
        // Active tab indicator
        int indicatorX = (currentTab == Tab.FRIENDS) ? centerX - 155 : centerX + 5;
        // A 2-pixel bar at y 54 to 56, placed under the active tab button using that button's x
        // and its 150-pixel width.
        g.m_280509_(indicatorX, 54, indicatorX + 150, 56, 0xFFFFD700);
        
        // Content area
        int contentTop = 65;
        // The content band runs from y 65 to f_96544_ - 110, the same bounds m_6375_ uses. With
        // f_96544_ = 480, rows live between 65 and 370, a height of 305.
        int contentHeight = f_96544_ - 110 - contentTop;
        
        // Only the tab contents are drawn between this m_280588_ call with the content rectangle
        // and the m_280618_ call after them.
        g.m_280588_(0, contentTop, f_96543_, f_96544_ - 110);
        
        if (currentTab == Tab.FRIENDS) {
            renderFriendsTab(g, mouseX, mouseY, contentTop, contentHeight);
        } else {
            renderServersTab(g, mouseX, mouseY, contentTop, contentHeight);
        }
        
        g.m_280618_();
        
        // Status message
        g.m_280137_(f_96547_, statusMessage, centerX, f_96544_ - 70, statusColor);
        
        // Labels for add friend section
        g.m_280488_(f_96547_, "§7Add Friend:", centerX - 105, f_96544_ - 108, 0xAAAAAA);
    }
    
    /**
     * Layout: incoming header (+20), rows (+40 each), a 10 gap; friends header (+20), rows; then a
     * 10 gap, sent header (+20), rows. With 1 request, 2 friends, no scroll and startY 65, the
     * rows sit at 85, 155, 195. A row is drawn while its top is within (startY - 40, startY +
     * height), so partly hidden rows still draw.
     */
    private void renderFriendsTab(GuiGraphics g, int mouseX, int mouseY, int startY, int height) {
        int y = startY - scrollOffset;
        int centerX = f_96543_ / 2;
        
        // Incoming Requests Section
        if (!incomingRequests.isEmpty()) {
            g.m_280488_(f_96547_, "§e§lPending Requests (" + incomingRequests.size() + ")", centerX - 150, y, 0xFFFF55);
            y += 20;
            
            for (FriendsDataModels.PendingRequestEntry req : incomingRequests) {
                if (y > startY - 40 && y < startY + height) {
                    renderPendingRequest(g, mouseX, mouseY, centerX, y, req, true);
                }
                y += ITEM_HEIGHT;
            }
            y += 10;
        }
        
        // Accepted Friends Section
        if (!acceptedFriends.isEmpty()) {
            g.m_280488_(f_96547_, "§a§lFriends (" + acceptedFriends.size() + ")", centerX - 150, y, 0x55FF55);
            y += 20;
            
            for (FriendsDataModels.FriendEntry friend : acceptedFriends) {
                if (y > startY - 40 && y < startY + height) {
                    renderFriend(g, mouseX, mouseY, centerX, y, friend);
                }
                y += ITEM_HEIGHT;
            }
        }
        
        // Outgoing Requests Section
        if (!outgoingRequests.isEmpty()) {
            y += 10;
            g.m_280488_(f_96547_, "§7§lPending Sent (" + outgoingRequests.size() + ")", centerX - 150, y, 0xAAAAAA);
            y += 20;
            
            for (FriendsDataModels.PendingRequestEntry req : outgoingRequests) {
                if (y > startY - 40 && y < startY + height) {
                    renderPendingRequest(g, mouseX, mouseY, centerX, y, req, false);
                }
                y += ITEM_HEIGHT;
            }
        }
        
        // Empty state
        if (acceptedFriends.isEmpty() && incomingRequests.isEmpty() && outgoingRequests.isEmpty()) {
            g.m_280137_(f_96547_, "§7No friends yet", centerX, startY + 50, 0xAAAAAA);
            g.m_280137_(f_96547_, "§7Add a friend using the box below!", centerX, startY + 65, 0xAAAAAA);
        }
    }
    
    /**
     * Button rectangles here (Accept at centerX + 40, Reject at centerX + 90, both 45 wide; Cancel
     * at centerX + 80, 55 wide) must match those tested in handleFriendsClick.
     */
    private void renderPendingRequest(GuiGraphics g, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.PendingRequestEntry req, boolean incoming) {
        // Background
        int bgColor = incoming ? 0x80FFD700 : 0x40555555;
        g.m_280509_(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, bgColor);
        
        // Username
        g.m_280488_(f_96547_, "§f" + req.username, centerX - 140, y + 8, 0xFFFFFF);
        String label = incoming ? "§7wants to be friends" : "§8Waiting...";
        g.m_280488_(f_96547_, label, centerX - 140, y + 20, incoming ? 0xAAAAAA : 0x555555);
        
        // Buttons
        if (incoming) {
            renderButton(g, mouseX, mouseY, centerX + 40, y + 10, 45, "Accept", 0xFF00AA00, 0xFF00CC00);
            renderButton(g, mouseX, mouseY, centerX + 90, y + 10, 45, "Reject", 0xFFAA0000, 0xFFCC0000);
        } else {
            renderButton(g, mouseX, mouseY, centerX + 80, y + 10, 55, "Cancel", 0xFF774400, 0xFFAA5500);
        }
    }
    
    /**
     * Chat spans centerX + 20 to + 75 and Remove spans centerX + 80 to + 135. handleFriendsClick
     * tests the same two rectangles.
     */
    private void renderFriend(GuiGraphics g, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.FriendEntry friend) {
        // Background
        g.m_280509_(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, 0x40555555);
        
        // Status indicator + Username
        String statusIndicator = friend.onlineStatus.indicator;
        g.m_280488_(f_96547_, statusIndicator + " §f" + friend.username, centerX - 140, y + 13, 0xFFFFFF);
        
        // Buttons
        renderButton(g, mouseX, mouseY, centerX + 20, y + 10, 55, "💬 Chat", 0xFF004477, 0xFF0066AA);
        renderButton(g, mouseX, mouseY, centerX + 80, y + 10, 55, "Remove", 0xFF770000, 0xFFCC0000);
    }
    
    /**
     * Server rows have no section header, so they start directly at startY minus scrollOffset, the
     * same origin that handleServersClick uses.
     */
    private void renderServersTab(GuiGraphics g, int mouseX, int mouseY, int startY, int height) {
        int y = startY - scrollOffset;
        int centerX = f_96543_ / 2;
        
        if (activeServers.isEmpty()) {
            g.m_280137_(f_96547_, "§7No active servers", centerX, startY + 50, 0xAAAAAA);
            return;
        }
        
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (y > startY - 40 && y < startY + height) {
                renderServer(g, mouseX, mouseY, centerX, y, server);
            }
            y += ITEM_HEIGHT;
        }
    }
    
    /**
     * Incompatible servers still get a clickable Join button, only in orange, because
     * compatibility changes colours but not click handling. The loader is coloured aqua only when
     * it is exactly "fabric" (case-sensitive); any other loader is red.
     */
    private void renderServer(GuiGraphics g, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.ServerEntry server) {
        // Background
        int bgColor = server.isCompatible ? 0x40555555 : 0x40553333;
        g.m_280509_(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, bgColor);
        
        // Status icon
        String statusIcon = server.isCompatible ? "§a✓" : "§c✗";
        g.m_280488_(f_96547_, statusIcon + " §f" + server.serverName, centerX - 140, y + 6, 0xFFFFFF);
        
        // Host & game mode
        g.m_280488_(f_96547_, "§7" + server.hostName + " • " + server.gameMode, centerX - 140, y + 18, 0xAAAAAA);
        
        // Version info
        if (server.compatibility.minecraftVersion != null) {
            String versionInfo = "§e" + server.compatibility.minecraftVersion;
            if (server.compatibility.modLoader != null) {
                String modColor = server.compatibility.modLoader.equals("fabric") ? "§b" : "§c";
                versionInfo += " " + modColor + server.compatibility.modLoader.toUpperCase();
            }
            g.m_280488_(f_96547_, versionInfo, centerX - 140, y + 29, 0xFFFFFF);
        }
        
        // Join button
        int btnColor = server.isCompatible ? 0xFF00AA00 : 0xFF774400;
        int btnHover = server.isCompatible ? 0xFF00CC00 : 0xFFAA5500;
        renderButton(g, mouseX, mouseY, centerX + 85, y + 10, 50, "Join", btnColor, btnHover);
    }
    
    /**
     * Buttons are 18 pixels tall. The inclusive hover test is the same rectangle clickInButton
     * accepts, so the highlight matches the clickable area. The label is centred at x + width / 2.
     */
    private void renderButton(GuiGraphics g, int mouseX, int mouseY, int x, int y, int width, String text, int bgColor, int hoverColor) {
        boolean hover = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 18;
        g.m_280509_(x, y, x + width, y + 18, hover ? hoverColor : bgColor);
        g.m_280137_(f_96547_, "§f" + text, x + width / 2, y + 5, 0xFFFFFF);
    }
    
    // === INPUT ===
    
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; every other button goes straight to the default handling.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        
        int contentTop = 65;
        int contentBottom = f_96544_ - 110;
        
        // Clicks above or below the content band go to super, so the tab, add, refresh and back
        // widgets there still receive them.
        if (mouseY < contentTop || mouseY > contentBottom) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        
        // Starts from the same origin render uses (content top minus scrollOffset), so the
        // computed row positions line up with what was drawn.
        int y = contentTop - scrollOffset;
        int centerX = f_96543_ / 2;
        
        if (currentTab == Tab.FRIENDS) {
            return handleFriendsClick(mouseX, mouseY, centerX, y);
        } else {
            return handleServersClick(mouseX, mouseY, centerX, y);
        }
    }
    
    /**
     * Repeats renderFriendsTab's offsets in the same order. A click must first fall inside a row's
     * 40-pixel band and then inside one of that row's button rectangles. When nothing matches, it
     * falls through to super with button 0.
     */
    private boolean handleFriendsClick(double mouseX, double mouseY, int centerX, int y) {
        // Check incoming request buttons
        if (!incomingRequests.isEmpty()) {
            y += 20;
            for (FriendsDataModels.PendingRequestEntry req : incomingRequests) {
                if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + 40, y + 10, 45)) {
                        acceptRequest(req.id, req.username);
                        return true;
                    }
                    if (clickInButton(mouseX, mouseY, centerX + 90, y + 10, 45)) {
                        rejectRequest(req.id);
                        return true;
                    }
                }
                y += ITEM_HEIGHT;
            }
            y += 10;
        }
        
        // Check friend buttons
        if (!acceptedFriends.isEmpty()) {
            y += 20;
            for (FriendsDataModels.FriendEntry friend : acceptedFriends) {
                if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                    // Chat button
                    if (clickInButton(mouseX, mouseY, centerX + 20, y + 10, 55)) {
                        f_96541_.m_91152_(new ChatScreen(this, friend.friendId, friend.username));
                        return true;
                    }
                    // Remove button
                    if (clickInButton(mouseX, mouseY, centerX + 80, y + 10, 55)) {
                        removeFriend(friend.id, friend.username);
                        return true;
                    }
                }
                y += ITEM_HEIGHT;
            }
        }
        
        // Check outgoing request cancel buttons
        if (!outgoingRequests.isEmpty()) {
            // 30 is the 10-pixel gap plus the 20-pixel header that renderFriendsTab adds before
            // the sent requests.
            y += 30; // Section header
            for (FriendsDataModels.PendingRequestEntry req : outgoingRequests) {
                if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + 80, y + 10, 55)) {
                        cancelRequest(req.id);
                        return true;
                    }
                }
                y += ITEM_HEIGHT;
            }
        }
        
        return super.m_6375_(mouseX, mouseY, 0);
    }
    
    /**
     * One 40-pixel row per server with no header, and the Join rectangle at centerX + 85, 50 wide,
     * as in renderServer.
     */
    private boolean handleServersClick(double mouseX, double mouseY, int centerX, int y) {
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                if (clickInButton(mouseX, mouseY, centerX + 85, y + 10, 50)) {
                    joinServer(server.id, server.endpoint);
                    return true;
                }
            }
            y += ITEM_HEIGHT;
        }
        
        return super.m_6375_(mouseX, mouseY, 0);
    }
    
    /**
     * Both edges are inclusive, so a click exactly at x + width or y + 18 still counts.
     */
    private boolean clickInButton(double mouseX, double mouseY, int x, int y, int width) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 18;
    }
    
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Ten pixels per scroll unit, clamped at zero. From an offset of 5, delta 1 gives max(0,
        // -5) = 0 and delta -1 gives 15.
        scrollOffset = Math.max(0, scrollOffset - (int)(delta * 10));
        return true;
    }
    
    /**
     * Unsubscribes with the same listener instance before handing control back to parent, so no
     * more unread updates reach this screen.
     */
    public void m_7379_() {
        // Unsubscribe from unread count updates
        MessageManager.getInstance()
            .unsubscribeFromUnreadCount(unreadCountListener);
        f_96541_.m_91152_(parent);
    }
    
    public boolean m_7043_() {
        return false;
    }
}
