/*
 * Builds a hosting screen whose layout depends on two checks. If f_96541_.m_91092_() is null, it
 * shows only a notice and a Back button. If the tunnel manager reports connected, it shows
 * controls for the running server; otherwise it shows a scrollable setup form. The form's widgets
 * are stored with a base y and moved by layoutScrollWidgets as scrollOffset changes, while their
 * labels are drawn each frame at stored y values minus the same offset. Starting runs startTunnel,
 * then an optional WarningPopupScreen confirmation, then startTunnelConfirmed, which calls
 * initializeTunnel on a background thread and posts the result back through f_96541_.execute. Most
 * handlers write statusMessage and statusColor, which the render method draws each frame; offline
 * mode, default gamemode and max players live in the TunnelConfig singleton.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.security.RelayValidator;
import org.braretec.tunnelyrefab.tunnel.ModDetector;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.util.ContentModerator;

/**
 * Screen for hosting a Minecraft server through a tunnel.
 * Provides an interface for users to configure server settings,
 * start/stop hosting, and view tunnel status.
 *
 */

public class HostGameScreen extends Screen {
    /**
     * Screen reopened by both Back buttons and by m_7379_; it is also handed to each
     * HostGameScreen that this one builds after a start or stop.
     */
    private final Screen parent;
    /**
     * Fetched once at construction; its status is read again on every rebuild, every frame and
     * every scroll or click event, so the layout follows the tunnel's current state.
     */
    private final TunnelManager manager;
    private EditBox serverNameBox;
    private EditBox maxPlayersBox;
    private Button visibilityButton;
    private Button toggleVisibilityButton;
    private Button onlineModeButton;
    private Button gamemodeButton;
    /**
     * Drawn centred 50 pixels above the bottom edge in every layout whenever non-empty; many
     * actions overwrite it, and the latest write wins.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Setup-form choice, copied into a final local when a start begins so later clicks cannot
     * change a start already in flight.
     */
    private String selectedVisibility = "invite_only";
    /**
     * Only meaningful in the connected layout: it is reloaded from the manager on each rebuild
     * there and reverted to the manager's value when a remote update fails.
     */
    private String currentServerVisibility = "invite_only"; // Current visibility after tunnel started
    /**
     * Zero in either coordinate means no icon; both are set only while the Authentication label
     * row lies inside the visible scroll window.
     */
    private int warningIconX = 0;
    private int warningIconY = 0;
    /**
     * Recomputed at the top of every render from the mouse position and the icon position left by
     * the previous frame.
     */
    private boolean showWarningTooltip = false;
    /**
     * Left edge of the centred column: width 400 gives 400/2 - 200/2 = 100.
     */
    private int centerX = 0;
    private int buttonWidth = 200;
    private int buttonHeight = 20;

    // Port forwarding checkboxes
    private List<PortForwardingConfig> availablePortForwards = new ArrayList<>();
    /**
     * Filled as each checkbox is built; the checkbox itself writes its state back into its
     * PortForwardingConfig when pressed.
     */
    private Map<PortForwardingConfig, Checkbox> portForwardCheckboxes = new HashMap<>();

    // Scrolling support for small GUI scales
    private final List<AbstractWidget> scrollWidgets = new ArrayList<>();
    /**
     * Unscrolled y of each registered widget; the on-screen y is always this value minus
     * scrollOffset.
     */
    private final Map<AbstractWidget, Integer> widgetBaseY = new HashMap<>();
    /**
     * Kept within 0..maxScroll by every handler that changes it.
     */
    private int scrollOffset = 0;
    /**
     * Largest usable offset, max(0, contentHeight - visible height); zero disables wheel, click
     * and drag scrolling and hides the scrollbar.
     */
    private int maxScroll = 0;
    /**
     * Scroll region bounds, also used as scissor rectangle and to place the scrollbar track at
     * scrollRight + 6.
     */
    private int scrollTop;
    private int scrollBottom;
    private int scrollLeft;
    private int scrollRight;
    /**
     * Height of the whole form, from scrollTop down to the line after its last row.
     */
    private int contentHeight = 0;
    /**
     * Drag state: the press position and offset are kept so each drag event computes the offset
     * from the start of the drag rather than adding small steps.
     */
    private boolean draggingScrollbar = false;
    private int dragStartMouseY = 0;
    private int dragStartScrollOffset = 0;

    // Static labels (kept out of the scroll container; their y is adjusted for scroll)
    private int labelServerNameY;
    /**
     * Each of these y values is stored before scrolling; render subtracts scrollOffset and skips
     * any label outside the window.
     */
    private int labelMaxPlayersY;
    private int labelVisibilityY;
    private int visibilityDescY;
    private int labelOnlineModeY;
    private int labelGamemodeY;
    private int portSectionLabelY;
    private int portSectionDescY;

    public HostGameScreen(Screen parent) {
        // Title text is drawn centred at y 20 by the render method.
        super(Component.m_237113_("Host Game"));
        this.parent = parent;
        // The same manager instance is shared with every HostGameScreen built later, so tunnel
        // state survives screen rebuilds.
        this.manager = TunnelManager.getInstance();
    }

    @Override
    protected void m_7856_() {
        // Rebuilds every widget from scratch; state that must survive a rebuild is carried in
        // fields such as the old edit boxes and the detected port list.
        super.m_7856_();

        // Scan for installed mods on first init
        if (availablePortForwards.isEmpty()) {
            // Detection runs only while the list is empty, so enabled flags set on these config
            // objects persist across rebuilds; an empty result means detection is retried on the
            // next rebuild.
            availablePortForwards = ModDetector.detectInstalledMods();
        }

        buttonWidth = 200;
        buttonHeight = 20;
        // Fixed sizes are reset here because every layout below positions widgets from centerX and
        // buttonWidth.
        centerX = f_96543_ / 2 - buttonWidth / 2;

        // Check if we're in a single-player world
        boolean inSingleplayer = this.f_96541_.m_91092_() != null;

        // Without a local server there is nothing to tunnel, so this branch adds only an inactive
        // notice and a Back button.
        if (!inSingleplayer) {
            // Not in single-player world - show error and only Back button
            int y = 80;

            // Show message that they need to be in a world
            Button warningBtn = m_142416_(Button.m_253074_(
                Component.m_237113_("⚠ Not In World"),
                button -> {} // No action
            ).m_252987_(centerX, y, buttonWidth, buttonHeight).m_253136_());
            // The notice stays visible with its text while the flag is cleared.
            warningBtn.f_93623_ = false; // Disabled button as info display

            // Only Back button (positioned near the bottom)
            m_142416_(Button.m_253074_(
                Component.m_237113_("Back"),
                button -> {
                    this.f_96541_.m_91152_(parent);
                }
            ).m_252987_(centerX, f_96544_ - 30, buttonWidth, buttonHeight).m_253136_());

            // Set error message
            statusMessage = "§cYou must be in a world to host!";
            statusColor = 0xFF5555;
            // Returning here skips the shared Back button at the end, so this layout gets exactly
            // one Back button.
            return; // Don't add any other buttons
        }

        // Read once per rebuild; the lambdas below capture this object, so Copy Endpoint and
        // Invite use the endpoint and session id as they were when the screen was built.
        TunnelManager.TunnelStatus status = manager.getStatus();

        // Connected layout: buttons stack from y 80 in steps of 30, with a larger 40 gap before
        // Stop Hosting; Copy Endpoint and its step are skipped when there is no endpoint.
        if (status.connected) {
            // Currently hosting - show control buttons
            int y = 80;

            // Copy Endpoint button
            if (status.publicEndpoint != null) {
                m_142416_(Button.m_253074_(
                    Component.m_237113_("Copy Endpoint"),
                    button -> copyToClipboard(status.publicEndpoint)
                ).m_252987_(centerX, y, buttonWidth, buttonHeight).m_253136_());
                y += 30;
            }

            // Toggle Visibility button, showing the running server's visibility
            currentServerVisibility = manager.getVisibility();
            // Stored in a field because its own press handler and the failed-update callback both
            // relabel it.
            toggleVisibilityButton = Button.m_253074_(
                getActiveVisibilityButtonText(),
                button -> {
                    cycleActiveVisibility();
                    toggleVisibilityButton.m_93666_(getActiveVisibilityButtonText());
                }
            ).m_252987_(centerX, y, buttonWidth, buttonHeight).m_253136_();
            m_142416_(toggleVisibilityButton);
            y += 30;

            // Invite Friends button
            m_142416_(Button.m_253074_(
                Component.m_237113_("Invite Friends"),
                button -> {
                    // This screen is passed as the parent so the invite screen can return here.
                    this.f_96541_.m_91152_(new InviteFriendsScreen(this, status.sessionId));
                }
            ).m_252987_(centerX, y, buttonWidth, buttonHeight).m_253136_());
            y += 40;

            // Stop button
            m_142416_(Button.m_253074_(
                Component.m_237113_("§cStop Hosting"),
                button -> stopTunnel()
            ).m_252987_(centerX, y, buttonWidth, buttonHeight).m_253136_());

        } else {
            // Scrollable content region
            scrollTop = 60;
            // Bottom 80 pixels stay free for Start, Back and the status line: height 240 gives a
            // 60..160 region, 100 pixels tall.
            scrollBottom = f_96544_ - 80;
            scrollLeft = centerX;
            scrollRight = centerX + buttonWidth;
            // Offset and registrations start empty on every rebuild; m_6574_ restores the previous
            // offset afterwards.
            scrollOffset = 0;
            scrollWidgets.clear();
            widgetBaseY.clear();
            contentHeight = 0;
            int contentY = scrollTop;

            // Server name label + editbox
            labelServerNameY = contentY - 12;
            // The old box is still in the field during a rebuild, so text typed before a resize
            // carries over; only the very first build uses the default name.
            String typedName = serverNameBox != null ? serverNameBox.m_94155_() : "Minecraft Server"; // kept on re-init
            serverNameBox = new EditBox(this.f_96547_, centerX, contentY, buttonWidth, buttonHeight,
                Component.m_237113_("Server Name"));
            // Names are capped at 32 characters.
            serverNameBox.m_94199_(32);
            serverNameBox.m_257771_(Component.m_237113_("Enter server name..."));
            serverNameBox.m_94144_(typedName);
            m_142416_(serverNameBox);
            registerScrollableWidget(serverNameBox, contentY);
            contentY += 35;

            // Max players label + editbox
            labelMaxPlayersY = contentY - 12;
            // Reuses typed text the same way, otherwise falls back to the stored max players
            // value.
            String typedPlayers = maxPlayersBox != null ? maxPlayersBox.m_94155_() : String.valueOf(TunnelConfig.getInstance().getMaxPlayers());
            maxPlayersBox = new EditBox(this.f_96547_, centerX, contentY, buttonWidth, buttonHeight,
                Component.m_237113_("Max Players"));
            // Two characters are enough for the 1-20 range enforced by the filter below.
            maxPlayersBox.m_94199_(2);
            maxPlayersBox.m_257771_(Component.m_237113_("Max players (1-20)..."));
            maxPlayersBox.m_94144_(typedPlayers);
            // Empty text is accepted so the user can clear the box; any edit giving 0, a value
            // over 20 or a non-number is rejected, e.g. typing 5 after 2 gives 25 and is refused.
            maxPlayersBox.m_94153_(text -> {
                if (text.isEmpty()) return true;
                try {
                    int val = Integer.parseInt(text);
                    return val >= 1 && val <= 20;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
            m_142416_(maxPlayersBox);
            registerScrollableWidget(maxPlayersBox, contentY);
            contentY += 35;

            // Visibility selector label + button + description
            labelVisibilityY = contentY - 12;
            // Holds a field for the same reason as the toggle button above: the press handler
            // relabels it.
            visibilityButton = Button.m_253074_(
                getVisibilityButtonText(),
                button -> {
                    cycleVisibility();
                    visibilityButton.m_93666_(getVisibilityButtonText());
                }
            ).m_252987_(centerX, contentY, buttonWidth, buttonHeight).m_253136_();
            m_142416_(visibilityButton);
            registerScrollableWidget(visibilityButton, contentY);
            // Visibility row advances 30, then the description line sits 5 below that point and
            // the next row starts 25 further down.
            contentY += 30;
            visibilityDescY = contentY + 5;
            contentY += 25;

            // Online mode toggle + label
            labelOnlineModeY = contentY - 12;
            // The label comes from TunnelConfig, so it reflects the stored mode rather than any
            // value local to this screen.
            onlineModeButton = Button.m_253074_(
                getOnlineModeButtonText(),
                button -> {
                    toggleOnlineMode();
                    onlineModeButton.m_93666_(getOnlineModeButtonText());
                }
            ).m_252987_(centerX, contentY, buttonWidth, buttonHeight).m_253136_();
            m_142416_(onlineModeButton);
            registerScrollableWidget(onlineModeButton, contentY);
            contentY += 35;

            // Gamemode selector + label
            labelGamemodeY = contentY - 12;
            gamemodeButton = Button.m_253074_(
                getGamemodeButtonText(),
                button -> {
                    cycleGamemode();
                    gamemodeButton.m_93666_(getGamemodeButtonText());
                }
            ).m_252987_(centerX, contentY, buttonWidth, buttonHeight).m_253136_();
            m_142416_(gamemodeButton);
            registerScrollableWidget(gamemodeButton, contentY);
            contentY += 35;

            // Port forwarding options (if any available; no separator line)
            if (!availablePortForwards.isEmpty()) {
                // The section header and its description occupy 26 pixels before the first
                // checkbox.
                portSectionLabelY = contentY;
                portSectionDescY = contentY + 12;
                contentY += 26;

                // Create checkboxes for each available port
                for (PortForwardingConfig portConfig : availablePortForwards) {
                    // Check if port is actually available on the system
                    boolean portAvailable = ModDetector.isPortAvailable(portConfig.getPort(), portConfig.getProtocol());

                    // Label combines service name and short port text, e.g. a service with display
                    // string 1234/UDP would read as that name followed by the port in parentheses.
                    String label = portConfig.getServiceName() + " (" + portConfig.getShortDisplayString() + ")";
                    // The warning mark matches the legend line drawn in render.
                    if (!portAvailable) {
                        label += " ⚠";
                    }

                    // The anonymous subclass lets super handle the press first, then copies
                    // m_93840_() into the config, keeping the config the single source read when
                    // starting.
                    Checkbox checkbox = new Checkbox(centerX, contentY, 200, 20,
                        Component.m_237113_(label), portConfig.isEnabled()) {
                        @Override
                        public void m_5691_() {
                            super.m_5691_();
                            portConfig.setEnabled(this.m_93840_());
                        }
                    };

                    // Disable checkbox if port is not available
                    if (!portAvailable) {
                        // Unavailable ports are made inactive and forced off, so they cannot end
                        // up in the enabled list passed to the tunnel.
                        checkbox.f_93623_ = false;
                        portConfig.setEnabled(false);
                    }

                    m_142416_(checkbox);
                    portForwardCheckboxes.put(portConfig, checkbox);
                    registerScrollableWidget(checkbox, contentY);

                    // Each checkbox adds 22 pixels, e.g. two ports give 26 + 44 = 70 pixels for
                    // the section.
                    contentY += 22;
                }
            }

            // compute content height
            contentHeight = contentY - scrollTop;
            // Worked example: the six fixed steps total 195 pixels, plus 70 for two ports gives
            // 265; with a 100-pixel window maxScroll is 165.
            int visibleH = scrollBottom - scrollTop;
            maxScroll = Math.max(0, contentHeight - visibleH);

            // Laid out immediately so rows below the window start hidden and inactive before the
            // first frame.
            layoutScrollWidgets();

            // Start button (pinned near the bottom, outside the scroll container)
            m_142416_(Button.m_253074_(
                Component.m_237113_("§aStart Hosting"),
                button -> startTunnel()
            ).m_252987_(centerX, f_96544_ - 60, buttonWidth, buttonHeight).m_253136_());
        }

        // Back button is always at the bottom
        m_142416_(Button.m_253074_(
            Component.m_237113_("Back"),
            button -> {
                // Shared Back button for both the connected and setup layouts.
                this.f_96541_.m_91152_(parent);
            }
        ).m_252987_(centerX, f_96544_ - 30, buttonWidth, buttonHeight).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Render background
        this.m_280273_(graphics);

        // Compute warning icon position region (only meaningful when label present & offline mode)
        if (TunnelConfig.getInstance().isOfflineMode() && warningIconX > 0 && warningIconY > 0) {
            // Hit box spans the width of "(!)" plus 4 pixels, from 2 above to 12 below the icon's
            // y; the position used is the one stored during the previous frame's label pass.
            int iconWidth = f_96547_.m_92895_("(!)");
            showWarningTooltip = mouseX >= warningIconX && mouseX <= warningIconX + iconWidth + 4 &&
                                mouseY >= warningIconY - 2 && mouseY <= warningIconY + 12;
        } else {
            showWarningTooltip = false;
        }

        // Widgets are drawn here, before the text below, so the labels and status line are drawn
        // after the widgets.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);

        // Title colour is applied on top of any formatting inside the title text.
        graphics.m_280653_(f_96547_, this.f_96539_, f_96543_ / 2, 20, 0xFFAA00);

        // Check if we're in a single-player world
        if (this.f_96541_.m_91092_() == null) {
            // Not in single-player world - show help message
            graphics.m_280137_(f_96547_, "§c⚠ Cannot Host Server", f_96543_ / 2, 40, 0xFF5555);
            // Static help text is laid out at fixed y values from 60 to 131, clear of the notice
            // button added at y 80 in the build step only where the text lines overlap its row.
            graphics.m_280137_(f_96547_, "§7You must be in a single-player world to host.", f_96543_ / 2, 60, 0xAAAAAA);
            graphics.m_280137_(f_96547_, "§7Steps:", f_96543_ / 2, 80, 0xAAAAAA);
            graphics.m_280137_(f_96547_, "§71. Go back to the main menu", f_96543_ / 2, 95, 0xAAAAAA);
            graphics.m_280137_(f_96547_, "§72. Create a new world or load an existing one", f_96543_ / 2, 107, 0xAAAAAA);
            graphics.m_280137_(f_96547_, "§73. Open the menu and click 'Tunnely'", f_96543_ / 2, 119, 0xAAAAAA);
            graphics.m_280137_(f_96547_, "§74. Click 'Host Game' to start hosting", f_96543_ / 2, 131, 0xAAAAAA);

            // Returning early skips the connected and setup drawing and the later status line, so
            // the status is drawn here instead.
            if (!statusMessage.isEmpty()) {
                graphics.m_280137_(f_96547_, statusMessage, f_96543_ / 2, f_96544_ - 50, statusColor);
            }
            return;
        }

        // Fetched again every frame, so the layout drawn can change before the widgets are
        // rebuilt.
        TunnelManager.TunnelStatus status = manager.getStatus();

        if (status.connected) {
            // Status header and endpoint text occupy y 40 to about 74, above the first button row
            // at 80.
            graphics.m_280137_(f_96547_, "§a✓ Server is Running", f_96543_ / 2, 40, 0x00FF00);
            if (status.publicEndpoint != null) {
                graphics.m_280137_(f_96547_, "§eEndpoint:", f_96543_ / 2, 55, 0xFFFFFF);

                // Draw background box
                String endpoint = status.publicEndpoint;
                // Backing box pads 5 pixels on each side: a 100-pixel endpoint on a 400-wide
                // screen gives a box from 145 to 255.
                int endpointWidth = f_96547_.m_92895_(endpoint);
                int boxX = f_96543_ / 2 - endpointWidth / 2 - 5;
                int boxY = 62;
                graphics.m_280509_(boxX, boxY, boxX + endpointWidth + 10, boxY + 12, 0x80000000);

                graphics.m_280137_(f_96547_, "§b" + endpoint, f_96543_ / 2, 65, 0x00FFFF);
            }

            // Show active port forwards
            if (!availablePortForwards.isEmpty()) {
                // Counted first so the header appears only when at least one service is enabled.
                int activeCount = 0;
                for (PortForwardingConfig portConfig : availablePortForwards) {
                    if (portConfig.isEnabled()) {
                        activeCount++;
                    }
                }

                if (activeCount > 0) {
                    int yOffset = 90;
                    // Service list is left-aligned 80 pixels left of centre, each entry 12 pixels
                    // below the previous.
                    graphics.m_280488_(f_96547_, "§eActive Services:", f_96543_ / 2 - 80, yOffset, 0xFFAA00);
                    yOffset += 15;

                    for (PortForwardingConfig portConfig : availablePortForwards) {
                        if (portConfig.isEnabled()) {
                            graphics.m_280488_(f_96547_, "§a✓ " + portConfig.getDisplayString(),
                                f_96543_ / 2 - 80, yOffset, 0x00FF00);
                            yOffset += 12;
                        }
                    }
                }
            }
        } else {
            // Setup layout: everything between the scissor push and pop below is clipped to the
            // scroll region.
            graphics.m_280137_(f_96547_, "§7Configure Your Server", f_96543_ / 2, 40, 0xAAAAAA);

            // Enable scissor for scrolling
            try {
                // Any failure while enabling clipping is ignored so the labels are still drawn,
                // just without clipping.
                graphics.m_280588_(scrollLeft, scrollTop, scrollRight, scrollBottom);
            } catch (Throwable t) {

            }

            // Draw scrolling labels/content
            int labelX = f_96543_ / 2 - 100;
            // Labels sit 12 above their widget, so they are allowed up to 12 pixels above
            // scrollTop: at offset 0 the server name label is at 48, exactly scrollTop - 12, and
            // is drawn.
            int ySN = labelServerNameY - scrollOffset;
            if (ySN >= scrollTop - 12 && ySN <= scrollBottom) {
                graphics.m_280488_(f_96547_, "Server Name:", labelX, ySN, 0xFFFFFF);
            }
            int yMP = labelMaxPlayersY - scrollOffset;
            if (yMP >= scrollTop - 12 && yMP <= scrollBottom) {
                graphics.m_280488_(f_96547_, "Max Players:", labelX, yMP, 0xFFFFFF);
            }
            int yV = labelVisibilityY - scrollOffset;
            if (yV >= scrollTop - 12 && yV <= scrollBottom) {
                graphics.m_280488_(f_96547_, "Visibility:", labelX, yV, 0xFFFFFF);
            }
            int yDesc = visibilityDescY - scrollOffset;
            if (yDesc >= scrollTop - 12 && yDesc <= scrollBottom) {
                // Text follows selectedVisibility, so it changes as soon as the visibility button
                // cycles.
                String desc = getVisibilityDescription();
                graphics.m_280137_(f_96547_, "§7" + desc, f_96543_ / 2, yDesc, 0xAAAAAA);
            }
            int yOM = labelOnlineModeY - scrollOffset;
            if (yOM >= scrollTop - 12 && yOM <= scrollBottom) {
                graphics.m_280488_(f_96547_, "Authentication:", labelX, yOM, 0xFFFFFF);
                // Icon position is recomputed only while this row is visible; when the row scrolls
                // out, the last stored position is kept.
                if (TunnelConfig.getInstance().isOfflineMode()) {
                    // Position warning icon after the button
                    int buttonEndX = centerX + buttonWidth + 5; // 5px padding after button
                    // labelOnlineModeY + 12 is the button's base y; adding 5 centres the icon on
                    // the 20-pixel button, then the scroll offset is removed.
                    int buttonCenterY = labelOnlineModeY + 12 - scrollOffset + 5; // Center vertically with button
                    warningIconX = buttonEndX; // start of icon
                    warningIconY = buttonCenterY;
                } else {
                    // Zeroing hides the icon and its tooltip when online mode is active.
                    warningIconX = 0; warningIconY = 0; // hidden
                }
            }
            int yGM = labelGamemodeY - scrollOffset;
            if (yGM >= scrollTop - 12 && yGM <= scrollBottom) {
                graphics.m_280488_(f_96547_, "Default Gamemode:", labelX, yGM, 0xFFFFFF);
            }
            if (!availablePortForwards.isEmpty()) {
                int yPorts = portSectionLabelY - scrollOffset;
                if (yPorts >= scrollTop - 12 && yPorts <= scrollBottom) {
                    graphics.m_280488_(f_96547_, "§eAdditional Ports:", labelX, yPorts, 0xFFAA00);
                }
                int yPortsDesc = portSectionDescY - scrollOffset;
                if (yPortsDesc >= scrollTop - 12 && yPortsDesc <= scrollBottom) {
                    graphics.m_280488_(f_96547_, "§7Enable voice chat and other services", labelX, yPortsDesc, 0x888888);
                }
                // Legend for the warning mark, one line below the description.
                int yPortsHint = (portSectionDescY + 12) - scrollOffset;
                if (yPortsHint >= scrollTop - 12 && yPortsHint <= scrollBottom) {
                    graphics.m_280488_(f_96547_, "§7⚠ = Port in use by another app", labelX, yPortsHint, 0x888888);
                }
            }

            // Pops the scissor rectangle pushed above; failures are ignored as with the push.
            try { graphics.m_280618_(); } catch (Throwable ignored) {}

            // Drawn after the scissor is popped because the icon sits right of the column, outside
            // the clipping rectangle, so it is range-checked by hand instead.
            if (warningIconX > 0 && warningIconY > 0 && TunnelConfig.getInstance().isOfflineMode()) {
                if (warningIconY >= scrollTop && warningIconY <= scrollBottom) {
                    graphics.m_280488_(f_96547_, "§c(!)", warningIconX, warningIconY, 0xFF5555);
                }
            }

            // Draw scrollbar if scrollable
            if (maxScroll > 0) {
                // Track is 4 pixels wide at scrollRight + 6, running the full height of the scroll
                // region.
                int trackX = getTrackX();
                int trackTop = scrollTop;
                int trackBottom = scrollBottom;
                int trackHeight = getTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);
                graphics.m_280509_(trackX, trackTop, trackX + 4, trackBottom, 0x80000000);
                graphics.m_280509_(trackX, thumbY, trackX + 4, thumbY + thumbHeight, 0xFFA0A0A0);
            }
        }

        // Render status message
        if (!statusMessage.isEmpty()) {
            // Drawn after both layouts so status changes appear whichever branch ran.
            graphics.m_280137_(f_96547_, statusMessage, f_96543_ / 2, f_96544_ - 50, statusColor);
        }

        // Tooltip is drawn last so it covers everything else drawn this frame.
        if (showWarningTooltip && TunnelConfig.getInstance().isOfflineMode()) {
            String tooltipText = "We do not support piracy";
            int tooltipWidth = f_96547_.m_92895_(tooltipText) + 8;
            int tooltipHeight = 16;
            int tooltipX = warningIconX + 15; // Slight offset from icon
            int tooltipY = warningIconY - 5;

            // Pulled left to stay on screen: width 400 and tooltip width 150 clamp any x beyond
            // 250 to 245.
            if (tooltipX + tooltipWidth > f_96543_) {
                tooltipX = f_96543_ - tooltipWidth - 5;
            }

            // A dark fill plus four 1-pixel red rectangles forming the border, then the text inset
            // by 4 pixels.
            graphics.m_280509_(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xE0000000);
            graphics.m_280509_(tooltipX - 1, tooltipY - 1, tooltipX + tooltipWidth + 1, tooltipY, 0xFFFF5555);
            graphics.m_280509_(tooltipX - 1, tooltipY + tooltipHeight, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, 0xFFFF5555);
            graphics.m_280509_(tooltipX - 1, tooltipY, tooltipX, tooltipY + tooltipHeight, 0xFFFF5555);
            graphics.m_280509_(tooltipX + tooltipWidth, tooltipY, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight, 0xFFFF5555);
            graphics.m_280488_(f_96547_, tooltipText, tooltipX + 4, tooltipY + 4, 0xFFFFFF);
        }
    }

    /**
     * Validates in order (local server, moderated name, relay trust) and stops at the first
     * failure with a status message.
     */
    private void startTunnel() {
        // Check if we're in a single-player world before attempting to start
        if (this.f_96541_.m_91092_() == null) {
            statusMessage = "§cError: Not in a single-player world!";
            statusColor = 0xFF5555;
            return;
        }

        // Validate server name
        String serverName = serverNameBox != null ? serverNameBox.m_94155_().trim() : "Minecraft Server";
        // Checks the trimmed name; a rejection shows the moderator's message and starts nothing.
        ContentModerator.ValidationResult validation =
                ContentModerator.validateServerName(serverName);

        // errorMessage is shown as-is, prefixed with the red colour code.
        if (!validation.valid) {
            statusMessage = "§c" + validation.errorMessage;
            statusColor = 0xFF0000;
            return;
        }

        // Check relay security before starting
        RelayValidator.RelaySecurityStatus securityStatus =
            RelayValidator.validateRelayConfig();

        // Show warning for untrusted relay
        if (!securityStatus.isTrusted()) {
            // Read only to show the user which relay the warning concerns.
            String relayUrl = TunnelConfig.getInstance().getRelayServerUrl();
            // Confirming runs startTunnelConfirmed; the popup is built with this screen in both
            // screen arguments.
            WarningPopupScreen warning =
                new WarningPopupScreen(
                    this,
                    this,
                    "⚠️ Untrusted Relay Server",
                    securityStatus.message + "\n\nRelay URL: " + relayUrl +
                    "\n\nThe relay operator can see:\n" +
                    "• Your IP address and connection metadata\n" +
                    "• All game traffic (chat, coordinates, etc.)\n\n" +
                    "Only continue if you trust the relay operator.\n" +
                    "Official relays: See documentation",
                    0xFF0000,
                    () -> {
                        // User accepted - continue with server start
                        startTunnelConfirmed();
                    }
                );
            // Start halts here; it resumes only through the popup's confirm callback.
            this.f_96541_.m_91152_(warning);
            return;
        }

        // Relay is trusted - proceed immediately
        startTunnelConfirmed();
    }

    /**
     * Second stage of starting, reached either directly or from the relay warning; it re-reads the
     * form because the popup may have been shown in between.
     */
    private void startTunnelConfirmed() {
        // Get server name
        String serverName = serverNameBox != null ? serverNameBox.m_94155_().trim() : "Minecraft Server";

        // Get max players
        int maxPlayers = 8; // Default
        // An empty box keeps the default of 8; the range check repeats the filter's rule for text
        // that did not pass through it.
        if (maxPlayersBox != null && !maxPlayersBox.m_94155_().isEmpty()) {
            try {
                maxPlayers = Integer.parseInt(maxPlayersBox.m_94155_());
                if (maxPlayers < 1 || maxPlayers > 20) {
                    statusMessage = "§cMax players must be between 1 and 20";
                    statusColor = 0xFF0000;
                    return;
                }
            } catch (NumberFormatException e) {
                statusMessage = "§cInvalid max players value";
                statusColor = 0xFF0000;
                return;
            }
        }

        // Save max players config
        TunnelConfig.getInstance().setMaxPlayers(maxPlayers);

        // Shown while the background start runs, until the main-thread callback replaces it.
        statusMessage = "§eStarting tunnel...";
        statusColor = 0xFFFF00;

        // Capture visibility
        final String visibility = selectedVisibility;

        // Get enabled port forwards
        List<PortForwardingConfig> enabledPorts = new ArrayList<>();
        // Enabled ports are collected on the main thread before the worker starts, so later
        // checkbox clicks do not change this start.
        for (PortForwardingConfig portConfig : availablePortForwards) {
            if (portConfig.isEnabled()) {
                enabledPorts.add(portConfig);
            }
        }

        // Start in background thread
        new Thread(() -> {
            // Blocking start call runs off the render thread; the local server is fetched again
            // inside the worker.
            boolean success = manager.initializeTunnel(this.f_96541_.m_91092_(), visibility, serverName, enabledPorts);

            // Schedule UI update on main thread
            this.f_96541_.execute(() -> {
                // Result is applied through f_96541_.execute so widget and field updates happen on
                // the client thread.
                if (success) {
                    // set success message
                    int portCount = enabledPorts.size();
                    // Message mentions extra ports only when at least one was passed to the
                    // tunnel.
                    if (portCount > 0) {
                        statusMessage = "§aTunnel started with " + portCount + " additional port(s)!";
                    } else {
                        statusMessage = "§aTunnel started!";
                    }
                    statusColor = 0x00FF00;
                    // A fresh screen is opened so the connected layout is built from the new
                    // status.
                    this.f_96541_.m_91152_(new HostGameScreen(parent));
                } else {
                    // On failure the setup form stays as it was, so the user can change settings
                    // and retry.
                    statusMessage = "§cFailed to start. Check logs.";
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Start").start();
    }

    /**
     * Shuts down on the calling thread, then opens a fresh screen so the setup form replaces the
     * running-server controls.
     */
    private void stopTunnel() {
        statusMessage = "§eStopping...";
        statusColor = 0xFFFF00;

        manager.shutdownTunnel();

        statusMessage = "§aStopped";
        statusColor = 0x00FF00;

        // Refresh screen
        this.f_96541_.m_91152_(new HostGameScreen(parent));
    }

    /**
     * Changes the local value first so the caller can relabel at once; the remote update follows
     * on a background thread and is undone on failure.
     */
    private void cycleActiveVisibility() {
        // Cycle: invite_only -> friends_only -> public -> invite_only
        switch (currentServerVisibility) {
            case "invite_only" -> currentServerVisibility = "friends_only";
            case "friends_only" -> currentServerVisibility = "public";
            case "public" -> currentServerVisibility = "invite_only";
            default -> currentServerVisibility = "invite_only";
        }

        // Update the running server's visibility
        TunnelManager.TunnelStatus status = manager.getStatus();
        // Without a session id only the local label changes and no update is sent.
        if (status.sessionId != null) {
            statusMessage = "§eUpdating...";
            statusColor = 0xFFFF00;

            // Update visibility in background thread
            String newVisibility = currentServerVisibility;
            // The new value is copied into a final local so the worker sends the value chosen by
            // this click.
            new Thread(() -> {
                boolean success = manager.updateServerVisibility(newVisibility);

                // Schedule UI update on main thread
                this.f_96541_.execute(() -> {
                    // Success leaves the already-updated label as it is.
                    if (success) {
                        statusMessage = "§aUpdated!";
                        statusColor = 0x00FF00;
                    } else {
                        statusMessage = "§cFailed to update";
                        statusColor = 0xFF0000;
                        // The server keeps its visibility
                        currentServerVisibility = manager.getVisibility();
                        toggleVisibilityButton.m_93666_(getActiveVisibilityButtonText());
                    }
                });
            }, "Tunnely-Toggle").start();
        }
    }

    /**
     * Any value outside the three known ones is shown as Unknown.
     */
    private Component getActiveVisibilityButtonText() {
        return switch (currentServerVisibility) {
            case "public" -> Component.m_237113_("🌐 Public");
            case "friends_only" -> Component.m_237113_("👥 Friends Only");
            case "invite_only" -> Component.m_237113_("🔒 Invite Only");
            default -> Component.m_237113_("Unknown");
        };
    }

    /**
     * Unknown values fall back to invite_only, the same start value as the field's initial value.
     */
    private void cycleVisibility() {
        switch (selectedVisibility) {
            case "invite_only" -> selectedVisibility = "friends_only";
            case "friends_only" -> selectedVisibility = "public";
            case "public" -> selectedVisibility = "invite_only";
            default -> selectedVisibility = "invite_only";
        }
    }

    private Component getVisibilityButtonText() {
        return switch (selectedVisibility) {
            case "public" -> Component.m_237113_("🌐 Public");
            case "friends_only" -> Component.m_237113_("👥 Friends Only");
            case "invite_only" -> Component.m_237113_("🔒 Invite Only");
            default -> Component.m_237113_("Unknown");
        };
    }

    /**
     * Unknown values give an empty description, which draws an empty line.
     */
    private String getVisibilityDescription() {
        return switch (selectedVisibility) {
            case "public" -> "Anyone can join";
            case "friends_only" -> "Only friends can join";
            case "invite_only" -> "Requires invitation (Most Private)";
            default -> "";
        };
    }

    /**
     * The new mode is stored in the shared config, which the render method also reads for the
     * warning icon and tooltip.
     */
    private void toggleOnlineMode() {
        TunnelConfig config = TunnelConfig.getInstance();
        boolean currentMode = config.isOfflineMode();
        config.setOfflineMode(!currentMode);

        // Show status message
        if (config.isOfflineMode()) {
            statusMessage = "§eOffline mode enabled - Authentication disabled";
            statusColor = 0xFFAA00;
        } else {
            statusMessage = "§aOnline mode enabled - Authentication required";
            statusColor = 0x00FF00;
        }
    }

    /**
     * Lock labels reflect whether authentication is on.
     */
    private Component getOnlineModeButtonText() {
        TunnelConfig config = TunnelConfig.getInstance();
        boolean isOffline = config.isOfflineMode();

        if (isOffline) {
            return Component.m_237113_("🔓 Offline Mode");
        } else {
            return Component.m_237113_("🔒 Online Mode");
        }
    }

    /**
     * Any unrecognised stored value restarts the cycle at survival.
     */
    private void cycleGamemode() {
        TunnelConfig config = TunnelConfig.getInstance();
        String currentGamemode = config.getDefaultGamemode();
        String nextGamemode;

        // Cycle: survival -> creative -> adventure -> spectator -> survival
        switch (currentGamemode) {
            case "survival" -> nextGamemode = "creative";
            case "creative" -> nextGamemode = "adventure";
            case "adventure" -> nextGamemode = "spectator";
            case "spectator" -> nextGamemode = "survival";
            default -> nextGamemode = "survival";
        }

        config.setDefaultGamemode(nextGamemode);
        // capitalize turns creative into Creative for the message.
        statusMessage = "§aGamemode: " + capitalize(nextGamemode);
        statusColor = 0x00FF00;
    }

    /**
     * Any value other than creative, adventure or spectator gets the survival emoji, while the
     * text still shows the stored value capitalised.
     */
    private Component getGamemodeButtonText() {
        String gamemode = TunnelConfig.getInstance().getDefaultGamemode();
        String emoji = switch (gamemode) {
            case "creative" -> "🎨";
            case "adventure" -> "🗺️";
            case "spectator" -> "👻";
            default -> "⚔️"; // survival
        };
        return Component.m_237113_(emoji + " " + capitalize(gamemode));
    }

    /**
     * Null and empty strings are returned unchanged; otherwise only the first character is
     * upper-cased.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Passes the text to f_91068_.m_90911_ and confirms with a status message.
     */
    private void copyToClipboard(String text) {
        this.f_96541_.f_91068_.m_90911_(text);
        statusMessage = "§aCopied!";
        statusColor = 0x00FF00;
    }

    // scrollbar + helpers
    private int getTrackX() { return scrollRight + 6; }
    /**
     * Track and visible region share the same height.
     */
    private int getTrackHeight() { return scrollBottom - scrollTop; }
    /**
     * Thumb height is track squared over content + 1, at least 20: track 100 and content 265 give
     * 10000 / 266 = 37.
     */
    private int getThumbHeight(int trackHeight) {
        return Math.max(20, (int)((float) trackHeight * trackHeight / (contentHeight + 1)));
    }
    /**
     * Thumb travel maps 0..maxScroll onto 0..range: offset 82 of 165 with range 63 gives 31, so
     * the thumb top is at 60 + 31 = 91.
     */
    private int getThumbY(int trackTop, int trackHeight, int thumbHeight) {
        int range = Math.max(1, trackHeight - thumbHeight);
        return trackTop + (maxScroll == 0 ? 0 : (int)((float)scrollOffset / maxScroll * range));
    }

    /**
     * Widgets not registered here are never moved by scrolling.
     */
    private void registerScrollableWidget(AbstractWidget w, int baseY) {
        scrollWidgets.add(w);
        widgetBaseY.put(w, baseY);
    }

    /**
     * Moves every registered widget to base minus offset and makes it visible and active only if
     * any part lies in the region: base 95 at offset 165 gives -70, ending at -50, above 60, so it
     * is hidden.
     */
    private void layoutScrollWidgets() {
        for (AbstractWidget w : scrollWidgets) {
            Integer base = widgetBaseY.get(w);
            // Widgets without a stored base are skipped rather than moved.
            if (base == null) continue;
            int newY = base - scrollOffset;
            w.m_253211_(newY);
            boolean within = newY + w.m_93694_() >= scrollTop && newY <= scrollBottom;
            w.f_93624_ = within;
            w.f_93623_ = within;
        }
    }

    /**
     * Scrolls only in the setup layout and only when the pointer is inside the region's vertical
     * band; otherwise the event goes to super.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected && mouseY >= scrollTop && mouseY <= scrollBottom && maxScroll > 0) {
            // Each unit of delta moves 20 pixels, a positive delta scrolling up: delta 1 at offset
            // 50 gives 30.
            scrollOffset -= (int)(delta * 20);
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            layoutScrollWidgets();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Clicks on the track are consumed here: a click on the thumb starts a drag, any other track
     * click pages the view.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected && maxScroll > 0) {
            int trackX = getTrackX();
            int trackTop = scrollTop;
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);
            if (mouseX >= trackX && mouseX <= trackX + 4 && mouseY >= trackTop && mouseY <= scrollBottom) {
                if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                    draggingScrollbar = true;
                    dragStartMouseY = (int) mouseY;
                    dragStartScrollOffset = scrollOffset;
                } else {
                    // One page is the visible height minus 20, e.g. 100 - 20 = 80, so consecutive
                    // pages overlap by 20 pixels.
                    int page = (scrollBottom - scrollTop) - 20;
                    if (mouseY < thumbY) {
                        scrollOffset = Math.max(0, scrollOffset - page);
                    } else {
                        scrollOffset = Math.min(maxScroll, scrollOffset + page);
                    }
                    layoutScrollWidgets();
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Scales pointer travel by maxScroll over thumb range: with range 63 and maxScroll 165, moving
     * 10 pixels scrolls 26.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar && maxScroll > 0) {
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int range = Math.max(1, trackHeight - thumbHeight);
            int deltaY = (int) mouseY - dragStartMouseY;
            // Measured from the drag start, so rounding errors do not build up across drag events.
            int deltaScroll = (int) ((double) deltaY * maxScroll / range);
            scrollOffset = dragStartScrollOffset + deltaScroll;
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            layoutScrollWidgets();
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Release is consumed only when it ends a scrollbar drag.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * m_7856_ resets scrollOffset to 0, so the previous offset is saved before super and restored
     * afterwards, clamped to the recomputed maxScroll.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        int prevOffset = scrollOffset;
        super.m_6574_(minecraft, width, height);
        scrollOffset = Math.min(Math.max(prevOffset, 0), maxScroll);
        layoutScrollWidgets();
    }

    /**
     * Returns to the parent screen rather than closing to no screen.
     */
    @Override
    public void m_7379_() {
        // Return to parent screen
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
