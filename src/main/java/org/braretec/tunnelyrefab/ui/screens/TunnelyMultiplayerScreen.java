/*
 * Builds a second menu screen with the same centred, adaptive column and Donate/Back bar as the
 * main screen, but with a different signed-in button set and no background services. When the
 * config reports an authenticated user, m_7856_ first asks the client on the calling thread
 * whether a new login is needed; if so, it switches to the login screen and builds nothing.
 * Otherwise computeButtons fits the column into the band under the header, scrolling with a
 * clipped draw only when the minimum gap still overflows. The click and wheel handlers respect
 * that band.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Multiplayer screen for Tunnely, the NAT Traversal Mod.
 * Adaptive vertical layout that stays within a safe area under the header
 * and above the Donate/Back buttons, with scroll fallback.
 */
public class TunnelyMultiplayerScreen extends Screen {
    /**
     * Back, m_7379_ and the needed-login redirect all lead to this screen.
     */
    private final Screen parent;
    private final TunnelConfig config;
    /**
     * Menu column only; Donate and Back are held separately so they stay outside the clip and keep
     * their fixed spots.
     */
    private final List<Button> menuButtons = new ArrayList<>();

    private int buttonWidth;
    private final int buttonHeight = 20;

    private int safeTop;      // header forbidden height
    private final int safeBottom = 70; // space reserved for footer and Donate/Back buttons

    private int spacing;      // pixels gap between buttons
    private int stackStartY;  // initial y after centering
    /**
     * stackTotalH and scrollable are recomputed on every rebuild, while scroll survives a rebuild
     * only if the column still overflows.
     */
    private int stackTotalH;
    private boolean scrollable;
    private double scroll;    // scroll offset in pixels

    private String footerMessage = "";
    private int footerColor = 0xFFFFFF;

    private Button donateButton;
    private Button backButton;

    public TunnelyMultiplayerScreen(Screen parent) {
        super(Component.m_237113_("Tunnely Multiplayer"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Remove widgets from any previous init
        this.m_169413_();

        // Check login status first
        if (config.isAuthenticated()) {
            // Runs synchronously, and the early return skips all widget building, so nothing from
            // this screen is registered after the switch.
            SupabaseClient client = new SupabaseClient();
            if (client.needsLogin()) {
                // Session expired, redirect to login
                this.f_96541_.m_91152_(new LoginScreen(parent));
                return;
            }
        }

        // safeTop must be set before computeButtons measures the band, and addBottomBar reuses the
        // buttonWidth chosen there.
        computeHeaderSafeTop();
        computeButtons();
        addBottomBar();
    }

    private void computeHeaderSafeTop() {
        // Vanilla-like: header occupies from ~0 to ~40
        safeTop = 45;
    }

    private void computeButtons() {
        menuButtons.clear();
        // 30% of screen width, clamped to 160..240
        buttonWidth = Math.min(240, Math.max(160, (int) (this.f_96543_ * 0.30)));
        int centerX = this.f_96543_ / 2 - buttonWidth / 2;

        boolean authed = config.isAuthenticated();
        if (!authed) {
            // Only show Login/Register when not authenticated
            menuButtons.add(Button.m_253074_(Component.m_237113_("Login / Register"), b -> this.f_96541_.m_91152_(new LoginScreen(this)))
                    .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());
            // Set only on the signed-out path; the signed-in path leaves any earlier footer text
            // in place.
            setFooterMessage("§7Please log in to access Tunnely multiplayer features", 0xAAAAAA);
        } else {
            // Authenticated - show full menu
            
            // Direct Join
            menuButtons.add(Button.m_253074_(Component.m_237113_("Direct Join"), b -> this.f_96541_.m_91152_(new DirectJoinScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());

            // Join Friends
            menuButtons.add(Button.m_253074_(Component.m_237113_("Join Friends"), b -> this.f_96541_.m_91152_(new JoinFriendsScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());

            // Public lobbies
            menuButtons.add(Button.m_253074_(Component.m_237113_("Public Lobbies"), b -> this.f_96541_.m_91152_(new PublicLobbiesScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());

            // Friends management
            menuButtons.add(Button.m_253074_(Component.m_237113_("Manage Friends"), b -> this.f_96541_.m_91152_(new FriendsScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());
            
            // Invites screen
            menuButtons.add(Button.m_253074_(Component.m_237113_("Invites"), b -> this.f_96541_.m_91152_(new InvitesScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());

            // Settings button
            menuButtons.add(Button.m_253074_(Component.m_237113_("Settings"), b -> this.f_96541_.m_91152_(new SettingsScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());
        }

        // Layout vertical with spacing adaptation; tighter spacing for compact look
        int count = menuButtons.size();
        int areaH = Math.max(0, this.f_96544_ - safeTop - safeBottom);
        int ideal = 22; // tighter vertical spacing
        int min = 5;
        // prefer 22 px gaps by default, then shrink if needed
        spacing = ideal;
        int needed = count * buttonHeight + (count - 1) * spacing;
        // Six signed-in buttons at height 240 give a 125 band, where 6*20+5*22=230 and even
        // 6*20+5*5=145 overflow, so the gap is 5 and the column scrolls; at height 320 the band is
        // 205, 145 fits and the gap becomes (205-120)/5=17.
        if (needed > areaH) {
            // try min spacing first
            int neededMin = count * buttonHeight + (count - 1) * min;
            if (neededMin > areaH) {
                spacing = min;
            } else {
                // Leftover height is split evenly and rounded down, so the column fits the band
                // and no scrolling is needed.
                spacing = (areaH - (count * buttonHeight)) / Math.max(1, (count - 1));
            }
        }
        stackTotalH = count * buttonHeight + (count - 1) * spacing;
        scrollable = stackTotalH > areaH;
        if (!scrollable) scroll = 0;

        // Short columns are centred in the band; overflowing ones start at safeTop because the
        // negative offset is clamped to 0.
        stackStartY = safeTop + Math.max(0, (areaH - stackTotalH) / 2);

        // Register and position
        for (Button b : menuButtons) this.m_142416_(b);
        layoutButtons();
    }

    /**
     * Only place that sets menu button positions; it runs after every rebuild and every scroll
     * change.
     */
    private void layoutButtons() {
        int y = stackStartY - (int) Math.max(0, scroll);
        int centerX = this.f_96543_ / 2 - buttonWidth / 2;
        for (Button b : menuButtons) {
            b.m_252865_(centerX);
            b.m_253211_(y);
            y += buttonHeight + spacing;
        }
    }

    /**
     * Donate at 55 px and Back at 30 px above the bottom edge, both within the 70 px reserve.
     */
    private void addBottomBar() {
        int centerX = this.f_96543_ / 2 - buttonWidth / 2;
        donateButton = Button.m_253074_(Component.m_237113_("Donate"), btn -> openDonate())
                .m_252987_(centerX, this.f_96544_ - 55, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(donateButton);

        backButton = Button.m_253074_(Component.m_237113_("Back"), btn -> this.f_96541_.m_91152_(parent))
                .m_252987_(centerX, this.f_96544_ - 30, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(backButton);
    }

    /**
     * Opens a fixed web page with the platform's URL opener; only a failure changes the footer,
     * and success leaves any earlier text shown.
     */
    private void openDonate() {
        try {
            Util.m_137581_().m_137646_("https://modrinth.com/mod/tunnely");
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to open browser: " + e.getMessage());
            setFooterMessage("§cFailed to open browser", 0xFF5555);
        }
    }

    /**
     * The parent render is not called, so widgets appear only through the explicit draws below;
     * the footer sits 65 px above the bottom, between the band edge and the Donate button.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

    // Header draw
        g.m_280137_(this.f_96547_, "§6§lTunnely Multiplayer", this.f_96543_ / 2, 15, 0xFFAA00);
        
        boolean authed = config.isAuthenticated();
        if (authed) {
            // Falls back to "Player" when f_91074_ is null, otherwise shows the name it reports.
            String username = "Player";
            if (this.f_96541_.f_91074_ != null) {
                username = this.f_96541_.f_91074_.m_7755_().getString();
            }
            g.m_280137_(this.f_96547_, "§7Logged in as §b" + username, this.f_96543_ / 2, 28, 0xAAAAAA);
        } else {
            g.m_280137_(this.f_96547_, "§7Join servers and play with friends", this.f_96543_ / 2, 28, 0xAAAAAA);
        }

        // Footer message
        if (!footerMessage.isEmpty()) {
            g.m_280137_(this.f_96547_, footerMessage, this.f_96543_ / 2, this.f_96544_ - 65, footerColor);
        }

        // Menu buttons, clipped only when scrollable
        int areaH = Math.max(0, this.f_96544_ - safeTop - safeBottom);
        // The scissor is applied only while the column overflows; a fitting column lies wholly
        // inside the band and needs no clip.
        if (scrollable) {
            g.m_280588_(0, safeTop, this.f_96543_, safeTop + areaH);
        }
        for (Button b : menuButtons) b.m_88315_(g, mouseX, mouseY, partialTick);
        if (scrollable) g.m_280618_();

        // Bottom bar
        donateButton.m_88315_(g, mouseX, mouseY, partialTick);
        backButton.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Without scrolling the wheel goes to the parent; otherwise each unit moves 10 px within
        // 0..stackTotalH minus the band, e.g. a 145 px column in a 125 px band allows at most 20.
        if (!scrollable) return super.m_6050_(mouseX, mouseY, delta);
        int areaH = Math.max(0, this.f_96544_ - safeTop - safeBottom);
        int maxScroll = Math.max(0, stackTotalH - areaH);
        scroll = Math.max(0, Math.min(maxScroll, scroll - delta * 10));
        layoutButtons();
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Allow clicks anywhere if not scrollable; otherwise respect clamp
        if (scrollable) {
            int clipTop = safeTop;
            int clipBottom = this.f_96544_ - safeBottom;
            // Outside the menu area only the bottom bar takes clicks, not the menu buttons scrolled out of view
            if (mouseY < clipTop || mouseY > clipBottom) return donateButton.m_6375_(mouseX, mouseY, button) || backButton.m_6375_(mouseX, mouseY, button);
            for (Button btn : menuButtons) if (btn.m_6375_(mouseX, mouseY, button)) return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_6574_(Minecraft mc, int w, int h) {
        // A resize clears every widget and reruns m_7856_, which repeats the session check and
        // rebuilds the layout for the new size.
        super.m_6574_(mc, w, h);
        this.m_169413_();
        this.m_7856_();
    }

    @Override
    public void m_7379_() {
        // Same destination as the Back button.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
    
    private void setFooterMessage(String message, int color) {
        this.footerMessage = message;
        this.footerColor = color;
    }
    
}
