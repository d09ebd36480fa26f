/*
 * Builds the mod's top-level menu: a centred column of navigation buttons, chosen by whether the
 * config reports an authenticated user, plus a fixed Donate/Back pair near the bottom edge.
 * computeButtons fits the column into the band between safeTop and safeBottom by shrinking the gap
 * between buttons. When even the smallest gap overflows, it falls back to wheel scrolling, a
 * scissor-clipped draw and a drawn scrollbar. For authenticated users it also creates a
 * notification bell that is refreshed every tick, and starts a background thread that checks the
 * session and profile before starting presence, messaging and key setup. m_6574_ clears and
 * rebuilds everything, so all layout state is recomputed from the current size.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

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
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.ui.NotificationBell;

/**
 * Main screen for Tunnely, the NAT Traversal Mod.
 * Adaptive vertical layout that stays within a safe area under the header
 * and above the Donate/Back buttons, with scroll fallback.
 */
public class TunnelyMainScreen extends Screen {
    /**
     * Screen reached by the Back button and by m_7379_; it is also handed to the login and
     * username screens opened from the background check.
     */
    private final Screen parent;
    private final TunnelConfig config;
    private final TunnelManager manager;
    /**
     * Holds only the navigation column; Donate and Back are kept apart so they are positioned,
     * clipped and clicked separately from this list.
     */
    private final List<Button> menuButtons = new ArrayList<>();

    private int buttonWidth;
    private final int buttonHeight = 20;

    private int safeTop;      // header forbidden height
    private final int safeBottom = 70; // space reserved for footer and Donate/Back buttons

    private int spacing;      // pixels gap between buttons
    private int stackStartY;  // initial y after centering
    /**
     * Column height with the chosen spacing; scrollable is set when it exceeds the band between
     * safeTop and the height minus safeBottom.
     */
    private int stackTotalH;
    private boolean scrollable;
    /**
     * Kept within 0..stackTotalH minus the band height by m_6050_, and reset to 0 whenever a
     * rebuild finds that the column fits.
     */
    private double scroll;    // scroll offset in pixels

    private String footerMessage = "";
    private int footerColor = 0xFFFFFF;

    // Auto-update host button text
    private int tickCounter = 0;
    /**
     * Assigned only on the authenticated path and null otherwise, which updateHostButtonText
     * checks before relabelling.
     */
    private Button hostButton;
    private Button donateButton;
    private Button backButton;
    
    // Notification bell
    private NotificationBell notificationBell;
    /**
     * Recomputed from the mouse position during each render, so the click handler tests against
     * where the pointer was on the last drawn frame.
     */
    private boolean bellHovered = false;

    public TunnelyMainScreen(Screen parent) {
        super(Component.m_237113_("Tunnely"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
        this.manager = TunnelManager.getInstance();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Remove widgets from any previous init
        this.m_169413_();

        // Order matters: safeTop must be set before computeButtons measures the band, and
        // addBottomBar reads the buttonWidth that computeButtons picks.
        computeHeaderSafeTop();
        computeButtons();
        addBottomBar();

        // Register disconnect listener to auto-update button, run on main thread
        manager.setDisconnectListener(() -> this.f_96541_.execute(() -> updateHostButtonText()));
        
        // Set up notification bell
        if (config.isAuthenticated()) {
            // Any exception here is only logged; if no bell was ever assigned the field stays
            // null, and tick, render and click all check for null before using it.
            try {
                WorldManager worldManager = new WorldManager();
                notificationBell = new NotificationBell(worldManager.getNotificationManager());
                notificationBell.forceUpdate(); // Load notifications immediately
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to initialize notification bell: " + e.getMessage());
            }
        }
        
        // Check login and profile on background thread to avoid blocking UI and freezing
        if (config.isAuthenticated()) {
            // Network calls run on a thread named Tunnely-Init so this method returns at once;
            // every screen switch from that thread is posted through f_96541_.execute rather than
            // done directly.
            new Thread(() -> {
                try {
                    SupabaseClient client = new SupabaseClient();
                    // The session check comes first: a needed login redirects there and skips the
                    // profile lookup and all service startup.
                    if (client.needsLogin()) {
                        this.f_96541_.execute(() -> this.f_96541_.m_91152_(new LoginScreen(parent)));
                        return;
                    }
                    
                    JsonObject profile = client.getOwnProfile();
                    // A null profile, or one without a minecraft_name field, sends the user to
                    // username selection; the presence, messaging and key steps below run only
                    // after both checks pass.
                    if (profile == null || !profile.has("minecraft_name")) {
                        System.out.println("[Tunnely] User missing profile or username, redirecting to username selection");
                        this.f_96541_.execute(() -> this.f_96541_.m_91152_(new UsernameSelectionScreen(parent, true)));
                        return;
                    }
                    
                    // Start presence and messaging on background thread
                    PresenceManager.getInstance().start();
                    MessageManager.getInstance().start();
                    EncryptionKeyManager.initializeKeys();
                    
                } catch (Exception e) {
                    // Any failure, including one while starting the services, is only logged and
                    // leaves the user on this screen.
                    System.err.println("[Tunnely] Background initialization error: " + e.getMessage());
                }
            }, "Tunnely-Init").start();
        }
    }

    /**
     * Fixed 45 px top margin that keeps the column clear of the two title lines drawn at y 15 and
     * 28.
     */
    private void computeHeaderSafeTop() {
        // Vanilla-like: header occupies from ~0 to ~40
        safeTop = 45;
    }

    /**
     * Rebuilds the button list for the current auth state, picks the gap, decides whether the
     * column must scroll, then registers and places the buttons; each button is created at y 0 and
     * is only positioned later by layoutButtons.
     */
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
        } else {
            // Check if in singleplayer world and if already hosting
            boolean inSingleplayer = this.f_96541_.m_91092_() != null;
            boolean isHosting = manager.isHosting();
            String buttonText = isHosting ? "Manage" : "Host Game";
            
            // The click handler re-checks the singleplayer condition at click time instead of
            // trusting the state captured at build time; when it fails, it only shows a red footer
            // hint.
            hostButton = Button.m_253074_(Component.m_237113_(buttonText), b -> {
                // Check if in singleplayer world
                if (this.f_96541_.m_91092_() != null) {
                    this.f_96541_.m_91152_(new HostGameScreen(this));
                } else {
                    // Show hint in the footer
                    setFooterMessage("§cPlease create or load a world first before hosting!", 0xFF5555);
                }
            }).m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_();
            
            // Disable button if not in singleplayer world
            hostButton.f_93623_ = inSingleplayer;
            menuButtons.add(hostButton);
            
            // Add tooltip text under button if disabled
            if (!inSingleplayer) {
                // This tip overwrites any earlier footer text each time the screen is rebuilt
                // outside a world.
                setFooterMessage("§7Tip: Create or load a world to enable hosting", 0xAAAAAA);
            }

            // Unified friends/servers
            menuButtons.add(Button.m_253074_(Component.m_237113_("Friends & Servers"), b -> this.f_96541_.m_91152_(new UnifiedFriendsScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());
            
            // Direct Join
            menuButtons.add(Button.m_253074_(Component.m_237113_("Direct Join"), b -> this.f_96541_.m_91152_(new DirectJoinScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());
            
            // Invites screen
            menuButtons.add(Button.m_253074_(Component.m_237113_("Invites"), b -> this.f_96541_.m_91152_(new InvitesScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());

            // Public lobbies
            menuButtons.add(Button.m_253074_(Component.m_237113_("Public Lobbies"), b -> this.f_96541_.m_91152_(new PublicLobbiesScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());
            
            // World Browser
            menuButtons.add(Button.m_253074_(Component.m_237113_("🌍 Browse Worlds"), b -> this.f_96541_.m_91152_(new WorldBrowserScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());

            // Settings button
            menuButtons.add(Button.m_253074_(Component.m_237113_("Settings"), b -> this.f_96541_.m_91152_(new SettingsScreen(this)))
                .m_252987_(centerX, 0, buttonWidth, buttonHeight).m_253136_());
        }

            // Layout vertical with spacing adaptation; tighter spacing for compact look
            int count = menuButtons.size();
            // Height of the band between the header margin and the 70 px footer reserve, floored
            // at 0 on very short windows.
            int areaH = Math.max(0, this.f_96544_ - safeTop - safeBottom);
            int ideal = 22; // tighter vertical spacing
            int min = 5;
            // prefer 22 px gaps by default, then shrink if needed
            spacing = ideal;
            int needed = count * buttonHeight + (count - 1) * spacing;
            // Three outcomes for the seven-button signed-in column: at height 400 the band is 285
            // and 7*20+6*22=272 fits, so gaps stay 22; at 320 the band is 205, 272 overflows but
            // 7*20+6*5=170 fits, so the gap becomes (205-140)/6=10; at 240 the band is 125 and
            // even 170 overflows, so the gap drops to 5 and the column scrolls.
            if (needed > areaH) {
                // try min spacing first
                int neededMin = count * buttonHeight + (count - 1) * min;
                if (neededMin > areaH) {
                    spacing = min;
                } else {
                    // Spreads the leftover height evenly; integer division rounds down, so the
                    // stretched column fills the band exactly or falls a few pixels short and
                    // never scrolls.
                    spacing = (areaH - (count * buttonHeight)) / Math.max(1, (count - 1));
                }
            }
            stackTotalH = count * buttonHeight + (count - 1) * spacing;
            scrollable = stackTotalH > areaH;
            // A rebuild that finds the column fits drops any old offset, so a window enlarged
            // after scrolling doesn't leave the buttons shifted up.
            if (!scrollable) scroll = 0;

            // Centres a short column in the band; for an overflowing one the negative
            // half-difference is clamped to 0, e.g. band 125 and column 170 give a start of
            // exactly 45.
            stackStartY = safeTop + Math.max(0, (areaH - stackTotalH) / 2);

            // Register and position
        for (Button b : menuButtons) this.m_142416_(b);
        layoutButtons();
    }

    /**
     * Places each menu button from stackStartY minus the scroll offset, stepping buttonHeight plus
     * spacing each time; it is the only place button y values are set, so it must run after any
     * change to scroll or spacing.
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
     * Donate sits 55 px and Back 30 px above the bottom edge, both inside the 70 px footer
     * reserve, sharing the column's width and x.
     */
    private void addBottomBar() {
        int centerX = this.f_96543_ / 2 - buttonWidth / 2;
        // Donate button higher above Back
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
     * Hands a fixed web page to the platform's URL opener; on success any footer text is cleared,
     * and on failure a red message replaces it.
     */
    private void openDonate() {
        try {
            Util.m_137581_().m_137646_("https://ko-fi.com/sampledev");
            // Clear any previous message
            footerMessage = "";
        } catch (Exception e) {
            // Log error and show failure message
            System.err.println("[Tunnely] Failed to open browser: " + e.getMessage());
            footerMessage = "§cFailed to open browser";
            footerColor = 0xFF5555;
        }
    }

    /**
     * Runs once per tick: every 40th call relabels the host button so hosting changes show without
     * a rebuild, and the bell is refreshed on every call.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        tickCounter++;
        
        // Update host button text every 40 ticks (2 seconds)
        if (tickCounter >= 40) {
            tickCounter = 0;
            updateHostButtonText();
        }
        
        // Update notification bell
        if (notificationBell != null) {
            notificationBell.update();
        }
    }

    /**
     * The parent render is not called, so the registered widgets are drawn only by the explicit
     * calls below; this lets the menu buttons sit inside a scissor clip while the bottom bar is
     * drawn outside it.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        // Header
        g.m_280137_(this.f_96547_, "§6§lTunnely", this.f_96543_ / 2, 15, 0xFFFFFF);
        g.m_280137_(this.f_96547_, "§7NAT Traversal", this.f_96543_ / 2, 28, 0xAAAAAA);
        
        // Render notification bell in top right
        if (notificationBell != null) {
            renderNotificationBell(g, mouseX, mouseY);
        }

        // Menu buttons with clipping
        int clipTop = safeTop;
        int clipBottom = this.f_96544_ - safeBottom;
        // The clip spans the full width between safeTop and the footer reserve, hiding buttons
        // scrolled past either edge; the matching m_280618_ call closes it before the bottom bar
        // is drawn.
        g.m_280588_(0, clipTop, this.f_96543_, clipBottom);
        for (Button btn : menuButtons) btn.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280618_();

    // Bottom bar
        if (donateButton != null) donateButton.m_88315_(g, mouseX, mouseY, partialTick);
        if (backButton != null) backButton.m_88315_(g, mouseX, mouseY, partialTick);

        // Drawn on the band's lower edge, 70 px above the bottom, just above the Donate button at
        // 55.
        if (!footerMessage.isEmpty()) {
            g.m_280137_(this.f_96547_, footerMessage, this.f_96543_ / 2, this.f_96544_ - 70, footerColor);
        }

        // Scroll indicator
        if (scrollable) {
            // The thumb length is the band height scaled by band/column with a 20 px floor, and
            // its offset maps scroll onto the free track; with band 125, column 170 and scroll at
            // its maximum of 45, thumbH is 15625/170=91 and thumbY is 45+45*34/45=79, so the thumb
            // ends exactly at the band bottom, 170.
            int areaTop = clipTop;
            int areaH = Math.max(10, clipBottom - clipTop);
            int barX = this.f_96543_ - 10;
            int total = Math.max(1, stackTotalH);
            int thumbH = Math.max(20, areaH * areaH / total);
            int maxScroll = Math.max(1, stackTotalH - areaH);
            int thumbY = areaTop + (int)((double)scroll * (areaH - thumbH) / maxScroll);
            g.m_280509_(barX, areaTop, barX + 6, areaTop + areaH, 0x40FFFFFF);
            g.m_280509_(barX, thumbY, barX + 6, thumbY + thumbH, 0x80FFFFFF);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // When everything fits, wheel input goes to the parent handler; otherwise the offset is
        // clamped so the last button can reach the band bottom but not pass it.
        if (!scrollable) return super.m_6050_(mouseX, mouseY, delta);
        int areaH = Math.max(10, this.f_96544_ - safeTop - safeBottom);
        int maxScroll = Math.max(0, stackTotalH - areaH);
        // Positive delta lowers the offset by 22 per unit: with maxScroll 45 and scroll 45, one
        // notch gives 23, the next 1, and the third clamps to 0.
        scroll = Math.max(0, Math.min(maxScroll, scroll - delta * 22)); // scroll step
        layoutButtons();
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Check bell click first
        if (button == 0 && bellHovered && notificationBell != null) {
            this.f_96541_.m_91152_(new NotificationPanelScreen(this, notificationBell));
            return true;
        }
        
        // Allow clicks on donate and back buttons even outside clamped region
        if (donateButton != null && donateButton.m_6375_(mouseX, mouseY, button)) return true;
        if (backButton != null && backButton.m_6375_(mouseX, mouseY, button)) return true;

        int clipTop = safeTop;
        int clipBottom = this.f_96544_ - safeBottom;
        if (mouseY >= clipTop && mouseY <= clipBottom) {
            for (Button btn : menuButtons) if (btn.m_6375_(mouseX, mouseY, button)) return true;
        }
        // Menu buttons scrolled out of the clamped region take no clicks
        return mouseY >= clipTop && mouseY <= clipBottom && super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_6574_(Minecraft mc, int w, int h) {
        // On resize the widget list is cleared and m_7856_ rebuilds the whole screen, which also
        // creates a new bell and, when signed in, starts another background check.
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
    
    /**
     * Relabels in place rather than rebuilding, so the button keeps its position and enabled
     * state; both the tick counter and the disconnect listener call it, and each call prints the
     * new label.
     */
    private void updateHostButtonText() {
        if (hostButton == null) return;
        
        boolean isHosting = manager.isHosting();
        
        String buttonText = isHosting ? "Manage" : "Host Game";
        
        hostButton.m_93666_(Component.m_237113_(buttonText));
        System.out.println("[Tunnely] Host button updated: " + buttonText);
    }
    
    /**
     * Draws a 16 px bell glyph 30 px from the right edge at y 15 and sets bellHovered with
     * inclusive bounds, so the hit area is 17 px square; then it adds a badge and a hover hint.
     */
    private void renderNotificationBell(GuiGraphics g, int mouseX, int mouseY) {
        int bellX = this.f_96543_ - 30;
        int bellY = 15;
        int bellSize = 16;
        
        // Check if mouse is hovering over bell
        bellHovered = mouseX >= bellX && mouseX <= bellX + bellSize &&
                      mouseY >= bellY && mouseY <= bellY + bellSize;
        
        // Draw bell icon
        int bellColor = bellHovered ? 0xFFFFFF : 0xCCCCCC;
        g.m_280488_(this.f_96547_, "🔔", bellX, bellY, bellColor);
        
        // Draw badge if there are unread notifications
        if (notificationBell.shouldShowBadge()) {
            String badgeText = notificationBell.getBadgeText();
            // The badge is red when any notification is critical and blue otherwise; it is a 16 by
            // 16 square centred on bellX+12, starting 2 px above the bell, with its text centred
            // by subtracting half its width.
            int badgeColor = notificationBell.hasCriticalNotifications() ? 0xFFFF3333 : 0xFF3366FF;
            
            int badgeX = bellX + 12;
            int badgeY = bellY - 2;
            int badgeRadius = 8;
            
            g.m_280509_(badgeX - badgeRadius, badgeY, 
                   badgeX + badgeRadius, badgeY + badgeRadius * 2,
                   badgeColor);
            
            int textWidth = this.f_96547_.m_92895_(badgeText);
            g.m_280488_(this.f_96547_, badgeText, 
                        badgeX - textWidth / 2, badgeY + 2,
                        0xFFFFFF);
        }
        
        // Show tooltip if hovering
        if (bellHovered) {
            int unreadCount = notificationBell.getUnreadCount();
            // A count of 1 reads "1 unread notification", 3 reads "3 unread notifications", and 0
            // or less falls back to the no-new text; the hint is drawn 60 px left of the bell and
            // 20 px below it.
            String tooltip = unreadCount > 0 ? 
                "§e" + unreadCount + " unread notification" + (unreadCount > 1 ? "s" : "") :
                "§7No new notifications";
            
            g.m_280488_(this.f_96547_, tooltip, bellX - 60, bellY + 20, 0xFFFFFF);
        }
    }
}
