/*
 * Lets the player type or paste a relay endpoint and connect to it through a tunnel.
 * validateEndpoint checks the text's shape and writes statusMessage and statusColor, which
 * m_88315_ draws. connectToServer validates again, turns the text into a relay URL and a session
 * ID, and passes them to ClientTunnelManager along with success and failure callbacks. Both
 * callbacks run their work through f_96541_.execute. On failure the error text is classified and
 * shown on a ConnectionInfoScreen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;

public class DirectJoinScreen extends Screen {
    private final Screen parent;
    private EditBox endpointInput;
    /**
     * An empty string hides the status line in m_88315_. Each validation result or connection step
     * overwrites this text together with statusColor.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    private Button connectButton;
    private Button helpButton;
    /**
     * Recomputed every frame from hovering over helpButton. Clicking that button does nothing, so
     * hovering is the only way to see the help.
     */
    private boolean showHelpTooltip = false;

    public DirectJoinScreen(Screen parent) {
        super(Component.m_237113_("Direct Join"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        int startY = this.f_96544_ / 2 - 50;

        // Endpoint input box
        this.endpointInput = new EditBox(this.f_96547_, centerX - 150, startY, 300, 20, Component.m_237113_("Tunnel Endpoint"));
        this.endpointInput.m_94199_(200);
        this.endpointInput.m_257771_(Component.m_237113_("relay-host:port/session-id"));
        this.endpointInput.m_94144_("");
        this.m_142416_(this.endpointInput);

        // Paste button
        this.m_142416_(Button.m_253074_(Component.m_237113_("📋 Paste"), button -> {
            // Puts the text from f_91068_.m_90876_ into the box and validates it at once, so a
            // malformed paste shows its error before Connect is pressed.
            String clipboard = this.f_96541_.f_91068_.m_90876_();
            this.endpointInput.m_94144_(clipboard);
            validateEndpoint(clipboard);
        }).m_252987_(centerX - 155, startY + 30, 100, 20).m_253136_());

        // Clear button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Clear"), button -> {
            // Empties the box and hides the status line. statusColor keeps its last value, unseen
            // until the next message sets both again.
            this.endpointInput.m_94144_("");
            this.statusMessage = "";
        }).m_252987_(centerX + 55, startY + 30, 100, 20).m_253136_());

        // Connect button
        this.connectButton = Button.m_253074_(Component.m_237113_("🔗 Connect"), button -> {
            connectToServer();
        }).m_252987_(centerX - 100, startY + 60, 200, 20).m_253136_();
        this.m_142416_(this.connectButton);

        // Help button
        this.helpButton = Button.m_253074_(Component.m_237113_("ℹ️ How to use"), button -> {
            // Help is shown as a hover tooltip in render
        }).m_252987_(centerX - 100, startY + 90, 200, 20).m_253136_();
        this.m_142416_(this.helpButton);

        // Back button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> {
            this.f_96541_.m_91152_(parent);
        }).m_252987_(centerX - 100, this.f_96544_ - 30, 200, 20).m_253136_());
    }

    private boolean validateEndpoint(String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) {
            this.statusMessage = "§cPlease enter a tunnel endpoint";
            this.statusColor = 0xFF0000;
            return false;
        }

        endpoint = endpoint.trim();

        // Check basic format: should contain host:port/session
        if (!endpoint.contains(":") || !endpoint.contains("/")) {
            this.statusMessage = "§cInvalid format. Expected: host:port/session-id";
            this.statusColor = 0xFF0000;
            return false;
        }

        // Parse the endpoint
        String[] parts = endpoint.split("/", 2);
        if (parts.length != 2) {
            this.statusMessage = "§cInvalid format. Expected: host:port/session-id";
            this.statusColor = 0xFF0000;
            return false;
        }

        String hostPort = parts[0];
        String sessionId = parts[1];

        if (!hostPort.contains(":")) {
            this.statusMessage = "§cMissing port. Expected: host:port/session-id";
            this.statusColor = 0xFF0000;
            return false;
        }

        if (sessionId.trim().isEmpty()) {
            this.statusMessage = "§cMissing session ID";
            this.statusColor = 0xFF0000;
            return false;
        }

        this.statusMessage = "§aValid endpoint format ✓";
        this.statusColor = 0x00FF00;
        return true;
    }

    private void connectToServer() {
        // Reads the box itself rather than taking an argument. So when ConnectionInfoScreen's
        // Retry calls this method through this::connectToServer, it uses whatever this screen's
        // box still holds.
        String endpoint = this.endpointInput.m_94155_().trim();

        if (!validateEndpoint(endpoint)) {
            return;
        }

        System.out.println("[Tunnely UI] Direct joining to endpoint: " + endpoint);

        // Parse WebSocket URL from endpoint (format: ws://relay-host:port/session-id or wss://relay-host:port/session-id)
        String relayUrl;
        String sessionId;

        // Check if the endpoint is a full WebSocket URL
        if (endpoint.contains("://")) {
            // Extract base URL and session ID (last path segment)
            int lastSlash = endpoint.lastIndexOf('/');
            if (lastSlash <= 0 || lastSlash >= endpoint.length() - 1) {
                this.statusMessage = "§cInvalid endpoint format";
                this.statusColor = 0xFF0000;
                return;
            }
            relayUrl = endpoint.substring(0, lastSlash);
            sessionId = endpoint.substring(lastSlash + 1);
        } else {
            // Legacy format: host:port/session - assume secure WSS
            String[] parts = endpoint.split("/", 2);
            if (parts.length != 2) {
                this.statusMessage = "§cInvalid endpoint format";
                this.statusColor = 0xFF0000;
                return;
            }
            String relayHostPort = parts[0];
            sessionId = parts[1];
            // Default to secure WebSocket for security
            relayUrl = "wss://" + relayHostPort;

            System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
        }

        // Success later replaces this text but keeps this screen. Failure replaces this screen
        // with a ConnectionInfoScreen.
        this.statusMessage = "§eConnecting to server...";
        this.statusColor = 0xFFFF00;

        // Connect through the WebSocket tunnel on the client side
        ClientTunnelManager clientManager = ClientTunnelManager.getInstance();
        clientManager.connectToServer(
            relayUrl,
            sessionId,
            () -> {
                // Connection successful - tunnel is ready
                this.f_96541_.execute(() -> {
                    this.statusMessage = "§aConnecting to Minecraft server...";
                    this.statusColor = 0x00FF00;

                    System.out.println("[Tunnely UI] Successfully connected through tunnel!");
                });
            },
            error -> {
                // Connection failed
                this.f_96541_.execute(() -> {
                    // Logs the error, maps it with categorizeError and builds a
                    // ConnectionInfoScreen whose parent is this screen's parent, so its Back
                    // passes that parent rather than this screen. this::connectToServer is offered
                    // as the retry only for FULL and CONNECTION_FAILED, the same two types for
                    // which that screen shows Retry.
                    System.err.println("[Tunnely UI] Connection error: " + error);

                    // Map error message to error type
                    String errorType = categorizeError(error);

                    // Navigate to error screen with appropriate error type
                    this.f_96541_.m_91152_(new ConnectionInfoScreen(
                        this.parent,
                        "Direct Connection",
                        errorType,
                        error,
                        (errorType.equals(ConnectionInfoScreen.ERROR_FULL) ||
                         errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED)) ? this::connectToServer : null
                    ));
                });
            }
        );
    }

    /**
     * Categorize an error message into a specific error type
     */
    private String categorizeError(String error) {
        if (error == null) {
            return ConnectionInfoScreen.ERROR_GENERIC;
        }

        // Tests run on lowercased text from top to bottom, and the first hit wins. 'Server at
        // capacity, connection closed' is FULL. 'Connection not found' is NOT_FOUND because that
        // test comes before the 'connection' one.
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
        } else {
            return ConnectionInfoScreen.ERROR_GENERIC;
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        // Draw title
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);

        // Draw subtitle
        guiGraphics.m_280137_(this.f_96547_, "§7Enter a tunnel endpoint to connect directly", this.f_96543_ / 2, 35, 0xAAAAAA);

        // Draw endpoint label
        guiGraphics.m_280488_(this.f_96547_, "§eTunnel Endpoint:", this.f_96543_ / 2 - 150, this.f_96544_ / 2 - 65, 0xFFFF00);

        // Draw status message
        if (!this.statusMessage.isEmpty()) {
            guiGraphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, this.f_96544_ / 2 + 20, statusColor);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // Render help tooltip if hovering over button
        showHelpTooltip = helpButton.m_5953_(mouseX, mouseY);
        if (showHelpTooltip) {
            int tooltipX = mouseX + 10;
            int tooltipY = mouseY - 10;
            int tooltipWidth = 280;
            int tooltipHeight = 80;

            // Adjust tooltip position if it goes off screen
            if (tooltipX + tooltipWidth > this.f_96543_) {
                tooltipX = this.f_96543_ - tooltipWidth - 5;
            }
            if (tooltipY + tooltipHeight > this.f_96544_) {
                tooltipY = this.f_96544_ - tooltipHeight - 5;
            }
            if (tooltipY < 5) {
                tooltipY = 5;
            }

            // Draw tooltip background
            guiGraphics.m_280509_(tooltipX - 5, tooltipY - 5, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xF0100010);
            guiGraphics.m_280637_(tooltipX - 5, tooltipY - 5, tooltipWidth + 5, tooltipHeight + 5, 0xFF505050);

            // Draw tooltip text
            int textY = tooltipY;
            guiGraphics.m_280488_(this.f_96547_, "§6How to use Direct Join:", tooltipX, textY, 0xFFFFFF);
            textY += 14;
            guiGraphics.m_280488_(this.f_96547_, "§71. Get endpoint from a friend", tooltipX, textY, 0xAAAAAA);
            textY += 12;
            guiGraphics.m_280488_(this.f_96547_, "§72. Paste it in the box above", tooltipX, textY, 0xAAAAAA);
            textY += 12;
            guiGraphics.m_280488_(this.f_96547_, "§73. Click Connect", tooltipX, textY, 0xAAAAAA);
            textY += 12;
            guiGraphics.m_280488_(this.f_96547_, "§74. Add server in multiplayer menu", tooltipX, textY, 0xAAAAAA);
            textY += 16;
            guiGraphics.m_280488_(this.f_96547_, "§8Example: relay.example.com:8080/abc-123", tooltipX, textY, 0x888888);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        this.endpointInput.m_94120_();
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // The text is read before super and written back after. If super rebuilds the widgets
        // through m_7856_, whose new EditBox starts empty, the typed endpoint survives.
        String text = this.endpointInput.m_94155_();
        super.m_6574_(minecraft, width, height);
        this.endpointInput.m_94144_(text);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
