/*
 * Lets the user edit three flags of the shared TunnelConfig through checkboxes, change the
 * username, log out, or open an account deletion page in the browser. Each time the setup override
 * runs, the checkboxes are seeded from the config and a background thread fetches the profile name
 * into a volatile field that the render pass reads every frame. Checkbox changes reach the config
 * only through saveSettings, so leaving by Back or m_7379_ drops them. Logout stops the presence
 * and message managers, resets the encryption keys and clears the stored token, then switches to
 * TunnelyMainScreen after about a second. Each action reports through the shared status text and
 * color, drawn near the bottom.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;

/**
 * Settings screen for Tunnely configuration
 */
public class SettingsScreen extends Screen {
    private final Screen parent;
    /**
     * Instance shared through getInstance; saveSettings and logout both change and save this same
     * object.
     */
    private final TunnelConfig config;

    private Checkbox enableTunnelingCheckbox;
    private Checkbox debugModeCheckbox;
    private Checkbox messageNotificationsCheckbox;


    /**
     * Each action sets this together with statusColor; the text also carries its own § color code.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Volatile because the loader thread writes it while rendering reads it. While it is empty,
     * the username line is not drawn.
     */
    private volatile String currentUsername = "";

    public SettingsScreen(Screen parent) {
        super(Component.m_237113_("Settings"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int buttonWidth = 200;
        int buttonHeight = 20;
        int centerX = this.f_96543_ / 2 - buttonWidth / 2;
        // Rows sit 30 pixels apart from startY: checkboxes at +0, +30 and +60, buttons at +90
        // through +180. Back is anchored to the bottom edge instead; with f_96544_ at 480, startY
        // is 140, Save lands at 320 and Back at 450.
        int startY = this.f_96544_ / 2 - 100;

        // Load current username
        loadCurrentUsername();

        // Enable Tunneling checkbox
        enableTunnelingCheckbox = new Checkbox(
                centerX, startY,
                buttonWidth, buttonHeight,
                Component.m_237113_("Enable Tunneling"),
                config.isEnableTunneling()
        );
        // Starts from the saved value; this checkbox only changes the config when Save is pressed.
        this.m_142416_(enableTunnelingCheckbox);

        // Debug Mode checkbox
        debugModeCheckbox = new Checkbox(
                centerX, startY + 30,
                buttonWidth, buttonHeight,
                Component.m_237113_("Debug Mode"),
                config.isDebugMode()
        );
        this.m_142416_(debugModeCheckbox);

        // Message Notifications checkbox
        messageNotificationsCheckbox = new Checkbox(
                centerX, startY + 60,
                buttonWidth, buttonHeight,
                Component.m_237113_("Message Notifications"),
                config.isMessageNotificationsEnabled()
        );
        this.m_142416_(messageNotificationsCheckbox);

        // Change Username button
        this.m_142416_(
                Button.m_253074_(
                        Component.m_237113_("Change Username"),
                        button -> this.f_96541_.m_91152_(new UsernameSelectionScreen(this, false))
                )
                        .m_252987_(centerX, startY + 90, buttonWidth, buttonHeight)
                        .m_253136_()
        );

        // Logout button
        this.m_142416_(
                Button.m_253074_(
                        Component.m_237113_("Logout"),
                        button -> logout()
                )
                        .m_252987_(centerX, startY + 120, buttonWidth, buttonHeight)
                        .m_253136_()
        );

        // Delete Account button
        this.m_142416_(
                Button.m_253074_(
                        Component.m_237113_("\u00a7cDelete Account"),
                        button -> openDeleteAccountPage()
                )
                        .m_252987_(centerX, startY + 150, buttonWidth, buttonHeight)
                        .m_253136_()
        );

        // Save button
        this.m_142416_(
                Button.m_253074_(
                        Component.m_237113_("Save Settings"),
                        button -> saveSettings()
                )
                        .m_252987_(centerX, startY + 180, buttonWidth, buttonHeight)
                        .m_253136_()
        );

        // Back button
        this.m_142416_(
                Button.m_253074_(
                        Component.m_237113_("Back"),
                        button -> this.f_96541_.m_91152_(parent)
                )
                        .m_252987_(centerX, this.f_96544_ - 30, buttonWidth, buttonHeight)
                        .m_253136_()
        );
    }

    private void loadCurrentUsername() {
        // A missing profile or a missing "minecraft_name" field gives "Not set", and any exception
        // gives "Error loading", so a finished load always leaves a non-empty value to display.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                JsonObject profile = client.getOwnProfile();
                if (profile != null && profile.has("minecraft_name")) {
                    currentUsername = profile.get("minecraft_name").getAsString();
                } else {
                    currentUsername = "Not set";
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error loading username: " + e.getMessage());
                currentUsername = "Error loading";
            }
        }, "Tunnely-LoadUsername").start();
    }

    private void saveSettings() {
        // m_93840_ reads each checkbox's current state. All three setters run before the single
        // save call.
        config.setEnableTunneling(enableTunnelingCheckbox.m_93840_());
        config.setDebugMode(debugModeCheckbox.m_93840_());
        config.setMessageNotificationsEnabled(messageNotificationsCheckbox.m_93840_());
        config.save();

        statusMessage = "\u00a7aSettings saved!";
        statusColor = 0x00FF00;
    }

    private void openDeleteAccountPage() {
        // A thrown error is reported through the status line instead of reaching the button
        // handler.
        try {
            // Open the account deletion page in the default browser
            Util.m_137581_().m_137646_("https://account-portal.example");
            statusMessage = "\u00a7eOpened account deletion page in browser";
            statusColor = 0xFFFF00;
        } catch (Exception e) {
            System.err.println("[Tunnely] Error opening browser: " + e.getMessage());
            statusMessage = "\u00a7cFailed to open browser";
            statusColor = 0xFF0000;
        }
    }

    private void logout() {
        // Stop managers
        PresenceManager.getInstance().stop();
        MessageManager.getInstance().stop();
        EncryptionKeyManager.reset();

        // Clear token
        config.setUserJwtToken("");
        config.save();

        statusMessage = "\u00a7aLogged out successfully";
        statusColor = 0x00FF00;

        // Go back to first screen (TunnelyMainScreen)
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                f_96541_.execute(() -> {
                    f_96541_.m_91152_(new TunnelyMainScreen(parent));
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // Widgets are drawn before the text, so the title, username and info lines are painted
        // over them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280137_(this.f_96547_, "\u00a76\u00a7lSettings", this.f_96543_ / 2, 30, 0xFFFFFF);

        // Display current username
        if (!currentUsername.isEmpty()) {
            graphics.m_280137_(this.f_96547_, "\u00a77Current Username: \u00a7f" + currentUsername,
                    this.f_96543_ / 2, 50, 0xFFFFFF);
        }

        // Info text
        int infoY = 150;
        // The info lines sit 150 and 165 pixels below the vertical center of f_96544_.
        graphics.m_280137_(this.f_96547_, "\u00a77Configuration File:", this.f_96543_ / 2, this.f_96544_ / 2 + infoY, 0xAAAAAA);
        graphics.m_280137_(this.f_96547_, "\u00a7econfig/tunnelyrefab.json", this.f_96543_ / 2, this.f_96544_ / 2 + infoY + 15, 0xFFFFFF);

        // Status message
        if (!statusMessage.isEmpty()) {
            // Drawn 50 pixels above the bottom edge, in statusColor.
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, this.f_96544_ - 50, statusColor);
        }
    }

    @Override
    public void m_7379_() {
        // Returns to the parent like Back does, without saving the checkboxes.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Always returns false.
        return false;
    }
}
