/*
 * Lists public servers fetched through SupabaseClient, marks each one compatible or not with the
 * local setup that CompatibilityDetector finds, and lets the player join one through a relay.
 * Fetching runs on a background thread. The parsed JSON is handed back to the client thread and
 * cached in cachedServers. applyFiltersAndRender then rebuilds the rows, the region set and the
 * counters from that cache, so the checkbox and the region button can refilter without a new
 * request. isLoading blocks overlapping loads and hides the stats line while one runs. Each row's
 * join path splits its endpoint into a relay URL and a session id, disconnects through
 * SafeDisconnect, then connects through ClientTunnelManager and sends failures to
 * ConnectionInfoScreen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;
import org.braretec.tunnelyrefab.util.SafeDisconnect;

/**
 * Screen for browsing and joining public Tunnely servers
 * Shows servers with compatibility indicators and region filters
 */
public class PublicLobbiesScreen extends Screen {
    /**
     * Screen that the Back button and m_7379_ return to. It is also the cancel target of the
     * no-modpack warning.
     */
    private final Screen parent;
    /**
     * Created in m_7856_ before the first load. loadPublicServers and applyFiltersAndRender call
     * clear on it directly, so both need m_7856_ to have run past the warning branch.
     */
    private ServerListWidget serverList;
    /**
     * Drawn centred under the title. The § codes inside the text set its colour, while statusColor
     * is the base colour passed to the draw call.
     */
    private String statusMessage = "§eLoading public servers...";
    /**
     * Changed together with statusMessage each time: yellow while loading, red on errors, grey for
     * empty results and green when rows are shown.
     */
    private int statusColor = 0xFFFF00; // Yellow

    // UI widgets
    private Checkbox compatibleOnlyCheckbox;
    /**
     * Detected once in the constructor and reused for the no-modpack check and for every server
     * comparison in applyFiltersAndRender.
     */
    private CompatibilityDetector.CompatibilityInfo clientCompatibility;
    /**
     * Holds either "ALL" or one of the region strings seen in the last filter pass. Matching it
     * against servers ignores case.
     */
    private String regionFilter = "ALL";
    private Button regionButton;
    private Button refreshButton;
    private Button backButton;
    /**
     * Rebuilt from the cache on each filter pass before any filter applies, so it holds the
     * regions of all cached servers, not only the shown ones. Servers whose region is "Unknown"
     * are left out.
     */
    private Set<String> availableRegions = new HashSet<>();
    private volatile boolean isLoading = false;
    /**
     * Last parsed server list. The filters read from it, so refiltering needs no network call. It
     * is emptied at the start of each load.
     */
    private List<JsonObject> cachedServers = new ArrayList<>();

    // Stats widget
    private int totalServersCount = 0;
    /**
     * Number of cached servers judged compatible. It is counted before the filters skip any row.
     */
    private int compatibleServersCount = 0;
    /**
     * Sum of current_players over all cached servers, including those hidden by filters. It is
     * shown in the top bar with the compatible count.
     */
    private int totalPlayersOnline = 0;

    // Track if warning has been shown this session
    private static boolean warningShownThisSession = false;

    /**
     * Opens with the no-modpack warning still allowed, unless an earlier instance already showed
     * it.
     */
    public PublicLobbiesScreen(Screen parent) {
        this(parent, false);
    }

    public PublicLobbiesScreen(Screen parent, boolean skipWarning) {
        super(Component.m_237113_("Public Lobbies"));
        this.parent = parent;
        // Detection runs once per instance, so each new screen runs it again, including the one
        // created after the warning.
        this.clientCompatibility = CompatibilityDetector.detect();

        // Mark warning as shown if we're skipping it
        if (skipWarning) {
            // The flag is static, so setting it here also suppresses the warning for every later
            // instance.
            warningShownThisSession = true;
        }

        System.out.println("[Tunnely] Client compatibility: " + clientCompatibility.toString());
    }

    // Cycle through regions (ALL first, then discovered regions)
    private void cycleRegionFilter() {
        // The cycle order is built fresh on each call: "ALL" first, then the known regions sorted
        // alphabetically. With regions {us, eu} the order is ALL, eu, us. Pressing while on "us"
        // wraps to ALL, because the next index is 3 % 3 = 0.
        List<String> regions = new ArrayList<>();
        regions.add("ALL");
        List<String> sortedRegions = new ArrayList<>(availableRegions);
        Collections.sort(sortedRegions);
        regions.addAll(sortedRegions);

        int currentIndex = regions.indexOf(regionFilter);
        // A filter no longer among the known regions, for example after a refresh dropped it,
        // resets to "ALL" instead of advancing.
        if (currentIndex == -1) {
            regionFilter = "ALL";
        } else {
            int nextIndex = (currentIndex + 1) % regions.size();
            regionFilter = regions.get(nextIndex);
        }
    }

    private String regionButtonLabel() {
        // With no known regions the label reads ALL, even if regionFilter still holds an older
        // region. This happens during a load, after availableRegions has been cleared.
        if (availableRegions.isEmpty()) {
            return "Region: ALL";
        }
        return "Region: " + regionFilter;
    }

    /**
     * The first time a screen opens without a modpack id, it shows the no-modpack warning instead
     * of building widgets. Otherwise it lays out the list and the bottom row of controls and
     * starts the first load.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Check if user has no modpack detected - show warning immediately (only once per session)
        if (!warningShownThisSession &&
            (clientCompatibility.modpackId == null || clientCompatibility.modpackId.isEmpty())) {
            System.out.println("[Tunnely] No modpack detected - showing compatibility warning popup");
            // Set before the screen switch, so the replacement screen and every later instance
            // skip the warning.
            warningShownThisSession = true; // Mark as shown
            // The warning continues to a fresh PublicLobbiesScreen, not to this instance, which
            // never gets its widgets.
            f_96541_.m_91152_(new WarningPopupScreen(
                new PublicLobbiesScreen(parent, true), // Return to same screen with skipWarning=true
                parent, // Cancel goes back to parent
                "Warning: No Modpack Detected",
                "§7You don't have a modpack file detected.\n\n" +
                "§7This means you're §chighly likely to be incompatible§7\n" +
                "§7with most public servers.\n\n" +
                "§7Most public servers use modpacks from:\n" +
                "§8\u2022 §7CurseForge\n" +
                "§8\u2022 §7Modrinth\n" +
                "§8\u2022 §7Custom modpacks\n\n" +
                "§7You can still browse, but check compatibility carefully!"
                , 0xFFAA00 // Orange/yellow for warning
            , null));
            // Returning here leaves serverList null, and this instance starts no load.
            return;
        }

        // Create server list (top area)
        // Position below stats; row/buttons use compact layout
        serverList = new ServerListWidget(f_96541_, f_96543_, f_96544_, 70, f_96544_ - 60, 75);
        // Rows start at y 70, just below the 68-pixel bar drawn in m_88315_, and end 60 pixels
        // above the bottom. Each row is 75 pixels tall, enough for the text drawn at offsets 8,
        // 20, 32 and 44.
        m_7787_(serverList);

        // Bottom row: compact layout [Compatible Only | Region (cycle) | Refresh | Back]
        int buttonWidth = 100;
        int buttonSpacing = 8;
        // The 140 is the checkbox width. With buttonWidth 100 and spacing 8 the total is 300 + 16
        // + 140 = 456, so on a screen 856 wide startX is (856 - 456) / 2 = 200.
        int totalButtonsWidth = (buttonWidth * 3) + (buttonSpacing * 2) + 140;
        int startX = (f_96543_ - totalButtonsWidth) / 2;
        // The row sits 40 pixels above the bottom, inside the dark bar that m_88315_ fills from 55
        // pixels above the bottom.
        int buttonY = f_96544_ - 40;

        // Checkbox for Compatible Only (will use it directly for filtering)
        compatibleOnlyCheckbox = new Checkbox(startX, buttonY, 140, 20,
            Component.m_237113_("Compatible Only"), false) {
            // The superclass call runs first. Then the selection is dropped, because the rows are
            // about to be rebuilt.
            @Override
            public void m_5691_() {
                super.m_5691_();
                // Clear any selection to avoid stale index pointing to removed entries
                if (serverList != null) {
                    serverList.m_6987_(null);
                }
                // Prefer filtering from cached results for immediate UI feedback
                if (!isLoading && !cachedServers.isEmpty()) {
                    applyFiltersAndRender();
                } else {
                    // With no cache, or while a load runs, a new load is requested.
                    // loadPublicServers itself returns early if isLoading is already set.
                    loadPublicServers();
                }
            }
        };
        this.m_142416_(compatibleOnlyCheckbox);

        // Each press advances regionFilter and relabels the button right away. It then refilters
        // from the cache or falls back to a load, the same way the checkbox does.
        regionButton = Button.m_253074_(Component.m_237113_(regionButtonLabel()), b -> {
            cycleRegionFilter();
            // Update button label immediately
            b.m_93666_(Component.m_237113_(regionButtonLabel()));
            // Prefer filtering from cached results for snappier UI
            if (!isLoading && !cachedServers.isEmpty()) {
                applyFiltersAndRender();
            } else {
                loadPublicServers();
            }
        }).m_252987_(startX + 140 + buttonSpacing, buttonY, buttonWidth, 20).m_253136_();
        this.m_142416_(regionButton);

        // X positions step from startX: the region button at startX + 148, refresh at startX + 256
        // and back at startX + 364.
        refreshButton = Button.m_253074_(Component.m_237113_("⟳ Refresh"), b -> loadPublicServers())
            .m_252987_(startX + 140 + buttonSpacing + buttonWidth + buttonSpacing, buttonY, buttonWidth, 20)
            .m_253136_();
        this.m_142416_(refreshButton);

        // Back returns to parent directly, the same target m_7379_ uses.
        backButton = Button.m_253074_(Component.m_237113_("Back"), b -> f_96541_.m_91152_(parent))
            .m_252987_(startX + 140 + buttonSpacing + (buttonWidth + buttonSpacing) * 2, buttonY, buttonWidth, 20)
            .m_253136_();
        this.m_142416_(backButton);

        // Load servers
        loadPublicServers();
    }

    /**
     * Runs one fetch at a time. It clears the list, cache, regions and counters, disables the four
     * controls, then fetches on a named background thread. Each handled outcome is posted back
     * through execute, so UI state changes happen on the client thread. Each of those outcomes
     * re-enables the controls and clears isLoading.
     */
    private void loadPublicServers() {
        // A request made while another runs is dropped, not queued, so the running fetch decides
        // what is shown.
        if (isLoading) {
            System.out.println("[Tunnely UI] Load already in progress; skipping new request");
            return;
        }
        isLoading = true;

        System.out.println("[Tunnely UI] ===== LOADING PUBLIC SERVERS =====");
        statusMessage = "§eLoading public servers...";
        statusColor = 0xFFFF00;

        // Clear existing entries to avoid selection index issues
        serverList.clear();
        // Regions are cleared too, so regionButtonLabel falls back to "Region: ALL" until new data
        // arrives.
        availableRegions.clear();

        // Reset counts
        cachedServers.clear();
        totalServersCount = 0;
        compatibleServersCount = 0;
        totalPlayersOnline = 0;

        // Disable inputs during load
        if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.f_93623_ = false;
        // The null checks allow a call before the controls exist. In m_7856_ all four are created
        // before the first load.
        if (regionButton != null) regionButton.f_93623_ = false;
        if (refreshButton != null) refreshButton.f_93623_ = false;
        if (backButton != null) backButton.f_93623_ = false;

        new Thread(() -> {
            try {
                // Network work runs on this thread. Nothing here touches widgets until the execute
                // callback below.
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getPublicServers();

                // The result is handed to the client thread, so list, cache and counter updates
                // stay off the background thread.
                f_96541_.execute(() -> {
                    if (result.success) {
                        try {
                            // Parse JSON response
                            System.out.println("[Tunnely UI] Parsing public server data...");
                            // The response body must be a JSON array. Anything else throws and
                            // lands in the parse catch below.
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " public server(s)");

                            // Cache parsed server JSON objects for local filtering
                            cachedServers.clear();
                            // A non-object element throws here. The entries cached so far stay in
                            // cachedServers.
                            for (JsonElement element : servers) {
                                cachedServers.add(element.getAsJsonObject());
                            }

                            // Apply filters and render
                            applyFiltersAndRender();

                            // Refresh-time update of button label
                            if (regionButton != null) {
                                regionButton.m_93666_(Component.m_237113_(regionButtonLabel()));
                            }

                            // Re-enable inputs after successful load
                            if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.f_93623_ = true;
                            if (regionButton != null) regionButton.f_93623_ = true;
                            if (refreshButton != null) refreshButton.f_93623_ = true;
                            if (backButton != null) backButton.f_93623_ = true;

                            // isLoading is cleared only after filtering, so the stats line stays
                            // hidden until the counters are final.
                            isLoading = false;
                        } catch (Exception e) {
                            // Parse failures reach here before filtering runs, so the list stays
                            // as it was cleared at the start of the load.
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000; // Red
                            System.err.println("[Tunnely UI] ✗ Exception parsing public servers: " + e.getMessage());
                            e.printStackTrace();
                            // Re-enable inputs on error
                            if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.f_93623_ = true;
                            if (regionButton != null) regionButton.f_93623_ = true;
                            if (refreshButton != null) refreshButton.f_93623_ = true;
                            if (backButton != null) backButton.f_93623_ = true;
                            isLoading = false;
                        }
                    } else {
                        // The error text from SupabaseClient is shown unchanged after the red
                        // colour code.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000; // Red
                        System.err.println("[Tunnely UI] ✗ Failed to load public servers: " + result.error);
                        // Re-enable inputs on error
                        if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.f_93623_ = true;
                        if (regionButton != null) regionButton.f_93623_ = true;
                        if (refreshButton != null) refreshButton.f_93623_ = true;
                        if (backButton != null) backButton.f_93623_ = true;
                        isLoading = false;
                    }
                });
            } catch (Exception e) {
                // Exceptions from creating the client or from getPublicServers arrive here on the
                // background thread. The UI update is still posted through execute, and the cache
                // stays empty from the load start.
                System.err.println("[Tunnely UI] ✗ Exception loading public servers: " + e.getMessage());
                e.printStackTrace();
                f_96541_.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000; // Red
                    // Re-enable inputs on error
                    if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.f_93623_ = true;
                    if (regionButton != null) regionButton.f_93623_ = true;
                    if (refreshButton != null) refreshButton.f_93623_ = true;
                    if (backButton != null) backButton.f_93623_ = true;
                    isLoading = false;
                });
            }
        }, "Tunnely-LoadPublic").start();
    }

    /**
     * Apply filters and update the list UI. Must be called on the client thread.
     */
    private void applyFiltersAndRender() {
        // Rebuilds everything visible from cachedServers: the rows, availableRegions, the three
        // counters and statusMessage. Each cached server is counted and its region recorded before
        // the compatibility and region filters decide whether it gets a row. An exception anywhere
        // is logged and ends the pass, and the rows added so far stay.
        try {
            serverList.clear();
            availableRegions.clear();

        // Reads the checkbox's current checked state. Before the checkbox exists, the compatible
        // filter is off.
        boolean filterCompatible = compatibleOnlyCheckbox != null ? compatibleOnlyCheckbox.m_93840_() : false;
            String region = regionFilter;

        int displayedCount = 0;
        totalServersCount = 0;
        compatibleServersCount = 0;
        totalPlayersOnline = 0;

            // An empty cache gives a grey status and leaves the counters at zero, which also hides
            // the stats line in m_88315_.
            if (cachedServers.isEmpty()) {
                statusMessage = "§7No public servers available";
                statusColor = 0xAAAAAA;
            } else {
                for (JsonObject server : cachedServers) {
                    // id is required. A server without it throws, and the pass stops in the outer
                    // catch.
                    String serverId = server.get("id").getAsString();
                    // Optional text fields fall back to defaults when absent or JSON null. The
                    // defaults are "Unnamed Server", "N/A" for the endpoint (which joinServer
                    // refuses), "survival", and "Unknown" for the region.
                    String serverName = server.has("server_name") && !server.get("server_name").isJsonNull()
                            ? server.get("server_name").getAsString()
                            : "Unnamed Server";
                    String endpoint = server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull()
                            ? server.get("public_endpoint").getAsString()
                            : "N/A";
                    String gameMode = server.has("game_mode") && !server.get("game_mode").isJsonNull()
                            ? server.get("game_mode").getAsString()
                            : "survival";
                    String relayRegion = server.has("relay_region") && !server.get("relay_region").isJsonNull()
                            ? server.get("relay_region").getAsString()
                            : "Unknown";

                    // Only named regions feed the cycle. Servers with "Unknown" still show under
                    // ALL.
                    if (relayRegion != null && !relayRegion.equals("Unknown")) {
                        availableRegions.add(relayRegion);
                    }

                    // Compatibility fields stay null when absent. CompatibilityInfo then gets the
                    // missing values as null, and the row skips their badges.
                    String minecraftVersion = server.has("minecraft_version") && !server.get("minecraft_version").isJsonNull()
                            ? server.get("minecraft_version").getAsString()
                            : null;
                    String modLoader = server.has("mod_loader") && !server.get("mod_loader").isJsonNull()
                            ? server.get("mod_loader").getAsString()
                            : null;
                    String modpackId = server.has("modpack_id") && !server.get("modpack_id").isJsonNull()
                            ? server.get("modpack_id").getAsString()
                            : null;
                    String modpackVersion = server.has("modpack_version") && !server.get("modpack_version").isJsonNull()
                            ? server.get("modpack_version").getAsString()
                            : null;

                    // Get player count data
                    int currentPlayers = server.has("current_players") && !server.get("current_players").isJsonNull()
                            ? server.get("current_players").getAsInt()
                            : 0;
                    // A missing max_players defaults to 20 and a missing current_players to 0, so
                    // such a server shows as 0/20 and can be joined.
                    int maxPlayers = server.has("max_players") && !server.get("max_players").isJsonNull()
                            ? server.get("max_players").getAsInt()
                            : 20;

                    // Track total players online
                    totalPlayersOnline += currentPlayers;

                    // Builds a CompatibilityInfo from the server's four fields and compares it
                    // with the client's. The matching rule lives in isCompatibleWith.
                    CompatibilityDetector.CompatibilityInfo serverCompat = new CompatibilityDetector.CompatibilityInfo(
                        minecraftVersion, modLoader, modpackId, modpackVersion);

                    boolean isCompatible = clientCompatibility.isCompatibleWith(serverCompat);

                    // Counting happens before either filter, so the top bar reports totals for all
                    // cached servers.
                    totalServersCount++;
                    if (isCompatible) compatibleServersCount++;

                    if ((filterCompatible && !isCompatible)) continue;
                    // The region match ignores case: filter "EU" keeps a server whose relay_region
                    // is "eu", and "ALL" keeps every region.
                    if (!"ALL".equalsIgnoreCase(region) && (relayRegion == null || !relayRegion.equalsIgnoreCase(region))) continue;

                    displayedCount++;
                    // Extract host name - handle both joined profiles object and flat structure
                    String hostName = "Unknown";
                    // The host name comes from minecraft_name in a nested host object when host is
                    // present, otherwise from a flat host_name. If the host object lacks
                    // minecraft_name, host_name is not consulted and "Unknown" stays.
                    if (server.has("host") && !server.get("host").isJsonNull()) {
                        JsonObject hostProfile = server.getAsJsonObject("host");
                        if (hostProfile.has("minecraft_name") && !hostProfile.get("minecraft_name").isJsonNull()) {
                            hostName = hostProfile.get("minecraft_name").getAsString();
                        }
                    } else if (server.has("host_name") && !server.get("host_name").isJsonNull()) {
                        hostName = server.get("host_name").getAsString();
                    }

                    serverList.addServer(serverId, serverName, hostName, endpoint, gameMode,
                        relayRegion, serverCompat, isCompatible, currentPlayers, maxPlayers);
                }

                // When no rows are shown and the compatible filter is on, the status says no
                // compatible servers, even if the region filter also hid rows. No rows otherwise
                // reports no match. Otherwise, for example, 3 shown of 10 gives "Showing 3 of 10
                // server(s)".
                if (displayedCount == 0 && filterCompatible) {
                    statusMessage = "§7No compatible servers found";
                    statusColor = 0xAAAAAA;
                } else if (displayedCount == 0) {
                    statusMessage = "§7No servers match filters";
                    statusColor = 0xAAAAAA;
                } else {
                    statusMessage = "§aShowing " + displayedCount + " of " + totalServersCount + " server(s)";
                    statusColor = 0x00FF00;
                }
            }

            // Relabelling here keeps the region button in step with availableRegions, which this
            // pass just rebuilt.
            if (regionButton != null) {
                regionButton.m_93666_(Component.m_237113_(regionButtonLabel()));
            }
        } catch (Exception e) {
            // Only the message is logged. statusMessage keeps whatever it held before the failure.
            System.err.println("[Tunnely UI] Error while applying filters: " + e.getMessage());
        }
    }

    /**
     * Draw order sets the layering: background, the top bar from y 0 to 68, the list, the bottom
     * bar, then the widgets. Text comes last, so the title, status and stats sit over the bars.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background
        this.m_280273_(guiGraphics);

        // Top Stats Bar (left: players online, right: server count)
        guiGraphics.m_280509_(0, 0, f_96543_, 68, 0x99000000);

        // Server list
        serverList.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // Bottom bar background for UI elements, behind the widgets
        guiGraphics.m_280509_(0, f_96544_ - 55, f_96543_, f_96544_, 0x99000000);

        // Widgets
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // Title and Info
        guiGraphics.m_280137_(f_96547_, "§6§lPublic Lobbies", f_96543_ / 2, 12, 0xFFFFFF);
        // The status sits at y 28, under the title at 12 and above the stats at 48, all inside the
        // top bar.
        guiGraphics.m_280137_(f_96547_, statusMessage, f_96543_ / 2, 28, statusColor);

        // Stats display (only show when not loading)
        if (!isLoading && totalServersCount > 0) {
            // Stats show only after a load finishes with at least one cached server, so failed or
            // empty loads show just the status line.
            String statsLeft = "§7Players Online: §f" + totalPlayersOnline;
            String statsRight = "§7Compatible: §a" + compatibleServersCount + "§7/§f" + totalServersCount;

            // Left side - Players Online
            guiGraphics.m_280488_(f_96547_, statsLeft, 10, 48, 0xAAAAAA);

            // Right side - Compatible/Total
            int statsRightX = f_96543_ - f_96547_.m_92895_(statsRight) - 10;
            // Right-aligned with a 10-pixel margin: the measured text width is subtracted from the
            // screen width.
            guiGraphics.m_280488_(f_96547_, statsRight, statsRightX, 48, 0xAAAAAA);
        }

    }

    /**
     * Returns to parent, the same as the Back button.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Scrollable list widget for public servers
     */
    private class ServerListWidget extends ObjectSelectionList<ServerListWidget.ServerEntry> {
        /**
         * Passes the layout straight to ObjectSelectionList. The screen supplies top 70, bottom at
         * height minus 60 and a row height of 75.
         */
        public ServerListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        /**
         * Removes all rows and drops the selection, so no selected entry outlives the rows it came
         * from.
         */
        public void clear() {
            this.m_93516_();
            // Clear any selection to avoid index issues
            this.m_6987_(null);
        }

        /**
         * Wraps the fields in a ServerEntry and appends it. Rows therefore appear in the order
         * applyFiltersAndRender visits cachedServers, which is the order of the JSON array.
         */
        public void addServer(String id, String serverName, String hostName, String endpoint, String gameMode,
                            String relayRegion, CompatibilityDetector.CompatibilityInfo compatibility, boolean isCompatible,
                            int currentPlayers, int maxPlayers) {
            this.m_7085_(new ServerEntry(id, serverName, hostName, endpoint, gameMode, relayRegion,
                compatibility, isCompatible, currentPlayers, maxPlayers));
        }

        /**
         * One row: final fields with a server's display data, plus the row's own join button. The
         * row draws itself in m_6311_ and forwards clicks to that button.
         */
        class ServerEntry extends ObjectSelectionList.Entry<ServerEntry> {
            private final String id;
            private final String serverName;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final String relayRegion;
            private final CompatibilityDetector.CompatibilityInfo compatibility;
            private final boolean isCompatible;
            private final int currentPlayers;
            private final int maxPlayers;
            private final Button joinButton;

            public ServerEntry(String id, String serverName, String hostName, String endpoint, String gameMode,
                             String relayRegion, CompatibilityDetector.CompatibilityInfo compatibility,
                             boolean isCompatible, int currentPlayers, int maxPlayers) {
                this.id = id;
                this.serverName = serverName;
                this.hostName = hostName;
                this.endpoint = endpoint;
                this.gameMode = gameMode;
                this.relayRegion = relayRegion;
                this.compatibility = compatibility;
                this.isCompatible = isCompatible;
                this.currentPlayers = currentPlayers;
                this.maxPlayers = maxPlayers;

                // A server counts as full when its current players reach the maximum, for example
                // 20/20. With a maximum of 0, even 0 players counts as full.
                boolean isFull = currentPlayers >= maxPlayers;
                // The button is built at 0,0. m_6311_ moves it to the row's right edge before each
                // draw.
                this.joinButton = Button.m_253074_(Component.m_237113_(isFull ? "Full" : "Join"), b -> joinServer())
                    .m_252987_(0, 0, 60, 20).m_253136_();

                // Disable button if server is full
                this.joinButton.f_93623_ = !isFull;
            }

            /**
             * Checks the endpoint and fullness again with the stored values, splits the endpoint
             * into a relay URL and a session id, then disconnects and connects through
             * ClientTunnelManager. Each failure opens ConnectionInfoScreen with this screen as its
             * parent.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Joining server: " + id + " (" + serverName + ")");

                // Check if endpoint is available
                if (endpoint == null || endpoint.equals("N/A")) {
                    System.err.println("[Tunnely UI] Cannot join - no endpoint available");
                    PublicLobbiesScreen.this.f_96541_.m_91152_(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                        serverName, ConnectionInfoScreen.ERROR_NOT_FOUND, "Server endpoint not available"));
                    return;
                }

                // Check if server is full
                if (currentPlayers >= maxPlayers) {
                    System.err.println("[Tunnely UI] Cannot join - server is full");
                    // Unlike the missing-endpoint case, the full case passes joinServer as the
                    // retry action.
                    PublicLobbiesScreen.this.f_96541_.m_91152_(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                        serverName, ConnectionInfoScreen.ERROR_FULL, "Server is full", this::joinServer));
                    return;
                }

                // Parse endpoint - can be either:
                // 1. Full URL: wss://host/path/session-id
                // 2. Legacy format: host/session-id (assumes wss://)
                String relayUrl;
                String sessionId;

                if (endpoint.contains("://")) {
                    // Full URL format: wss://host/path/sessionid
                    int lastSlash = endpoint.lastIndexOf('/');
                    // Rejects an endpoint whose last slash is at index 0 or is the final
                    // character, such as one ending in "/", because the session id would be empty.
                    if (lastSlash <= 0 || lastSlash >= endpoint.length() - 1) {
                        System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                        PublicLobbiesScreen.this.f_96541_.m_91152_(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                            serverName, ConnectionInfoScreen.ERROR_GENERIC, "Invalid endpoint format: " + endpoint));
                        return;
                    }
                    relayUrl = endpoint.substring(0, lastSlash);
                    sessionId = endpoint.substring(lastSlash + 1);
                } else if (endpoint.contains("/")) {
                    // Legacy format: host/sessionid - construct WSS URL (standard port 443)
                    String[] parts = endpoint.split("/", 2);
                    // split with a limit of 2 cuts at the first slash only, so "host:443/a/b"
                    // gives host "host:443" and session "a/b".
                    String relayHostPort = parts[0];
                    sessionId = parts[1];
                    relayUrl = "wss://" + relayHostPort;
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                } else {
                    // Text with no slash has no session id to extract and is refused.
                    System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                    PublicLobbiesScreen.this.f_96541_.m_91152_(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                        serverName, ConnectionInfoScreen.ERROR_GENERIC, "Invalid endpoint format: " + endpoint));
                    return;
                }

                System.out.println("[Tunnely UI] Parsed relay URL: " + relayUrl);
                System.out.println("[Tunnely UI] Session ID: " + sessionId);

                // Disconnect from existing server (SAFE - closes cleanly client-side)
                // Then connect to new server after Minecraft processes disconnect
                SafeDisconnect.disconnectAndThen(() -> {
                    // Connect to the server through the relay
                    ClientTunnelManager manager = ClientTunnelManager.getInstance();
                    // The success callback only logs. On failure, the screen change is posted
                    // through execute so it runs on the client thread.
                    manager.connectToServer(
                        relayUrl,
                        sessionId,
                        () -> {
                            // Success - connection established
                            System.out.println("[Tunnely UI] ✓ Connection successful");
                        },
                        (error) -> {
                            // Failure - show connection info screen
                            System.err.println("[Tunnely UI] ✗ Connection failed: " + error);

                            // Show connection screen on main thread
                            PublicLobbiesScreen.this.f_96541_.execute(() -> {
                                // Parse error message to determine error type
                                String errorType = categorizeError(error);
                                // Only ERROR_FULL and ERROR_CONNECTION_FAILED get joinServer as a
                                // retry. Other categories open the screen with a null retry.
                                PublicLobbiesScreen.this.f_96541_.m_91152_(new ConnectionInfoScreen(PublicLobbiesScreen.this,
                                    serverName, errorType, error,
                                    errorType.equals(ConnectionInfoScreen.ERROR_FULL) || errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED)
                                        ? this::joinServer : null));
                            });
                        }
                    );
                });
            }

            /**
             * Maps a free-text error to a ConnectionInfoScreen code by lower-cased substring
             * tests, and the first matching branch wins. So "connection refused: server full" is
             * ERROR_FULL, and "version timeout" is ERROR_CONNECTION_FAILED, not
             * ERROR_INCOMPATIBLE.
             */
            private String categorizeError(String error) {
                // A null error maps to ERROR_GENERIC before toLowerCase could be called on it.
                if (error == null) return ConnectionInfoScreen.ERROR_GENERIC;

                String lowerError = error.toLowerCase();

                if (lowerError.contains("full") || lowerError.contains("capacity")) {
                    return ConnectionInfoScreen.ERROR_FULL;
                } else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
                    return ConnectionInfoScreen.ERROR_NOT_AUTHORIZED;
                } else if (lowerError.contains("not found") || lowerError.contains("session not found")) {
                    return ConnectionInfoScreen.ERROR_NOT_FOUND;
                } else if (lowerError.contains("connection") || lowerError.contains("timeout") ||
                          lowerError.contains("failed to connect")) {
                    return ConnectionInfoScreen.ERROR_CONNECTION_FAILED;
                } else if (lowerError.contains("incompatible") || lowerError.contains("version")) {
                    return ConnectionInfoScreen.ERROR_INCOMPATIBLE;
                }

                return ConnectionInfoScreen.ERROR_GENERIC;
            }

            @Override
            public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // The row background lightens under the mouse. The fill is inset 2 pixels on each
                // side, so neighbouring rows stay apart.
                int bgColor = isMouseOver ? 0x33FFFFFF : 0x22000000;

                guiGraphics.m_280509_(left + 2, top + 2, left + width - 2, top + height - 2, bgColor);

                String compatIcon = isCompatible ? "§a✓" : "§c✗";
                guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, compatIcon, left + 8, top + 8, 0xFFFFFF);

                // Names over 30 characters are cut to 27 plus "...", so the shown name stays at
                // 30. Host names are capped the same way at 15, as 12 plus "...".
                String displayName = serverName.length() > 30 ? serverName.substring(0, 27) + "..." : serverName;
                guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, "§f§l" + displayName, left + 28, top + 8, 0xFFFFFF);

                String hostInfo = "§7Host: §f" + (hostName.length() > 15 ? hostName.substring(0, 12) + "..." : hostName);
                guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, hostInfo, left + 28, top + 20, 0xAAAAAA);

                // Player count display with color coding
                String playerText = "§7Players: ";
                // Fullness picks the count colour: 18/20 = 0.9 is red, 14/20 = 0.7 yellow and
                // 13/20 = 0.65 green. A maximum of 0 gives 0 and green.
                float fullness = maxPlayers > 0 ? (float)currentPlayers / maxPlayers : 0.0f;
                String playerColor = fullness >= 0.9f ? "§c" : fullness >= 0.7f ? "§e" : "§a";
                playerText += playerColor + currentPlayers + "§7/§f" + maxPlayers;

                int hostWidth = PublicLobbiesScreen.this.f_96547_.m_92895_(hostInfo);
                // The player count starts 15 pixels after the measured host text, so it moves with
                // the width of the host name.
                guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, playerText, left + 28 + hostWidth + 15, top + 20, 0xAAAAAA);

                // Row 2: [MC Version] [Loader] [Region] [GameMode] — wrap to next line if overflow
                int joinButtonStartX = left + width - 70; // visual join button area
                int maxBadgeX = joinButtonStartX - 20;     // padding before button
                int badgeX = left + 28;
                int badgeY = top + 32;
                int lineStartX = left + 28;
                if (compatibility.minecraftVersion != null) {
                    String versionText = "§e" + compatibility.minecraftVersion;
                    int textWidth = PublicLobbiesScreen.this.f_96547_.m_92895_(versionText);
                    if (badgeX + textWidth > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                    guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, versionText, badgeX, badgeY, 0xFFFFFF);
                    badgeX += textWidth + 8;
                }
                if (compatibility.modLoader != null) {
                    // Loader colour: "fabric" gets aqua, "forge" red, and any other loader light
                    // purple. The comparison is exact and case-sensitive.
                    String loaderColor = compatibility.modLoader.equals("fabric") ? "§b"
                            : compatibility.modLoader.equals("forge") ? "§c"
                            : "§d";
                    String loaderText = loaderColor + compatibility.modLoader.toUpperCase();
                    int textWidth = PublicLobbiesScreen.this.f_96547_.m_92895_(loaderText);
                    if (badgeX + textWidth > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                    guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, loaderText, badgeX, badgeY, 0xFFFFFF);
                    badgeX += textWidth + 8;
                } else {
                    // Servers with no mod_loader get a grey VANILLA badge in the same slot.
                    String vanillaText = "§7VANILLA";
                    int textWidth = PublicLobbiesScreen.this.f_96547_.m_92895_(vanillaText);
                    if (badgeX + textWidth > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                    guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, vanillaText, badgeX, badgeY, 0xFFFFFF);
                    badgeX += textWidth + 8;
                }
                // Region tag at end of row 2
                if (relayRegion != null) {
                    // A server without relay_region shows as UNKNOWN, since applyFiltersAndRender
                    // substitutes "Unknown".
                    String regionText = "§6" + relayRegion.toUpperCase();
                    int textWidth = PublicLobbiesScreen.this.f_96547_.m_92895_(regionText);
                    if (badgeX + textWidth > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                    guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, regionText, badgeX, badgeY, 0xFFFFFF);
                    badgeX += textWidth + 8;
                }
                // Game mode on row 2 as well, capped before visual button
                String gameModeText = "§9" + gameMode.substring(0, 1).toUpperCase() + gameMode.substring(1);
                // The game mode is shown with its first letter upper-cased, so "survival" becomes
                // "Survival". This last badge wraps by the same rule but does not advance badgeX.
                int gameModeWidth = PublicLobbiesScreen.this.f_96547_.m_92895_(gameModeText);
                if (badgeX + gameModeWidth > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, gameModeText, badgeX, badgeY, 0xFFFFFF);

                // Row 3: modpack
                if (compatibility.modpackId != null) {
                    // Modpack ids over 20 characters are cut to 17 plus "...". The version follows
                    // with a v prefix when present.
                    String modpackText = "§d\uD83D\uDCE6 " + (compatibility.modpackId.length() > 20
                            ? compatibility.modpackId.substring(0, 17) + "..."
                            : compatibility.modpackId);
                    if (compatibility.modpackVersion != null) {
                        modpackText += " §7v" + compatibility.modpackVersion;
                    }
                    guiGraphics.m_280488_(PublicLobbiesScreen.this.f_96547_, modpackText, left + 28, top + 44, 0xFFFFFF);
                }

                // The join button is repositioned on each draw: 65 pixels from the row's right
                // edge and centred vertically. For a height of 75, its top lands at top + 27.
                joinButton.m_252865_(left + width - 65);
                joinButton.m_253211_(top + height / 2 - 10);
                joinButton.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Clicks go only to the join button, and its result is what the row reports back
                // to the list.
                return joinButton.m_6375_(mouseX, mouseY, button);
            }

            @Override
            public Component m_142172_() {
                // Returns a one-line summary built from the stored fields, for example "Alpha by
                // Host (3/20 players) Compatible".
                return Component.m_237113_(serverName + " by " + hostName +
                    " (" + currentPlayers + "/" + maxPlayers + " players)" +
                    (isCompatible ? " Compatible" : " Incompatible"));
            }
        }
    }
}
