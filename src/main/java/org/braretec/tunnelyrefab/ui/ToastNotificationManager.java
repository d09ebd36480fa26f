/*
 * Keeps a shared list of timed notices and draws them stacked down the right edge of the screen,
 * sliding and fading in and out. The show methods build a toast with a timestamp and hand the add
 * to the client's main-thread executor. render, called with the screen size, drops toasts older
 * than five seconds and draws the rest, and clearAll empties the list. All list changes and the
 * drawing pass hold the list's own lock, and callers reach the one shared instance through
 * getInstance.
 */
package org.braretec.tunnelyrefab.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Minecraft-style toast notification manager
 */
public class ToastNotificationManager {
    
    /**
     * Created lazily by getInstance on its first call and kept from then on.
     */
    private static ToastNotificationManager instance;
    
    // Active toasts
    private final List<Toast> activeToasts = new ArrayList<>();
    
    // Constants
    private static final int TOAST_DURATION_MS = 5000;
    /**
     * The width also sets the slide distance, since a new toast starts TOAST_WIDTH + 10 pixels
     * right of its resting position.
     */
    private static final int TOAST_WIDTH = 250;
    private static final int TOAST_HEIGHT = 40;
    private static final int TOAST_PADDING = 10;
    private static final int SLIDE_DURATION_MS = 300;
    
    public static ToastNotificationManager getInstance() {
        if (instance == null) {
            instance = new ToastNotificationManager();
        }
        return instance;
    }
    
    /**
     * Show a message notification toast
     */
    public void showMessageNotification(String senderName, String messagePreview) {
        // Check if notifications are enabled
        if (!TunnelConfig.getInstance().isMessageNotificationsEnabled()) {
            // Returns before anything is scheduled, so with the setting off the message is dropped
            // rather than queued.
            System.out.println("[Tunnely Toast] Notifications disabled in settings");
            return;
        }
        
        // Limit message preview length
        if (messagePreview.length() > 30) {
            // A preview of 31 or more characters becomes its first 27 plus three dots, 30 in
            // total; a null preview throws at the length check.
            messagePreview = messagePreview.substring(0, 27) + "...";
        }
        
        final String title = "\ud83d\udcac " + senderName;
        final String message = messagePreview;
        
        System.out.println("[Tunnely Toast] Showing notification: " + title + " - " + message);
        
        // Execute on main thread
        Minecraft.m_91087_().execute(() -> {
            // The timestamp is taken when the main thread runs this task, not when the show method
            // was called, so the animation starts from when the toast joins the list.
            Toast toast = new Toast(title, message, System.currentTimeMillis());
            
            synchronized (activeToasts) {
                activeToasts.add(toast);
                System.out.println("[Tunnely Toast] Toast added. Active toasts: " + activeToasts.size());
            }
        });
    }
    
    /**
     * Show a general warning/info toast
     */
    public void showWarning(String title, String message) {
        System.out.println("[Tunnely Toast] Showing warning: " + title + " - " + message);
        
        Minecraft.m_91087_().execute(() -> {
            Toast toast = new Toast(title, message, System.currentTimeMillis());
            
            synchronized (activeToasts) {
                activeToasts.add(toast);
                System.out.println("[Tunnely Toast] Warning toast added. Active toasts: " + activeToasts.size());
            }
        });
    }
    
    /**
     * Render all active toasts
     */
    public void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (activeToasts.isEmpty()) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        int yOffset = TOAST_PADDING;
        
        // Expiry uses one currentTime read for the whole pass, and a toast is dropped once its age
        // exceeds 5000 ms.
        synchronized (activeToasts) {
            // Remove expired toasts
            activeToasts.removeIf(toast -> currentTime - toast.spawnTime > TOAST_DURATION_MS);
            
            // Render each toast
            for (Toast toast : activeToasts) {
                float alpha = calculateAlpha(toast, currentTime);
                float slideOffset = calculateSlideOffset(toast, currentTime);
                
                // At age 0 slideOffset is 260, so x equals screenWidth and the toast sits just
                // past the right edge; the offset falls to 0 by 300 ms.
                int x = screenWidth - TOAST_WIDTH - TOAST_PADDING + (int)slideOffset;
                // yOffset already starts at TOAST_PADDING, so the first toast is drawn at y 20 and
                // the second at 65 (40 high plus a 5 pixel gap).
                int y = TOAST_PADDING + yOffset;
                
                renderToast(graphics, toast, x, y, alpha);
                
                yOffset += TOAST_HEIGHT + 5;
            }
        }
    }
    
    /**
     * Calculate alpha for fade in/out effect
     */
    private float calculateAlpha(Toast toast, long currentTime) {
        // Alpha rises linearly over the first 300 ms and falls linearly over the last 500 ms; age
        // 150 gives 0.5, and age 4750 leaves 250 ms, also 0.5.
        long age = currentTime - toast.spawnTime;
        
        // Fade in during first 300ms
        if (age < SLIDE_DURATION_MS) {
            return age / (float)SLIDE_DURATION_MS;
        }
        
        // Fade out during last 500ms
        long timeUntilExpire = TOAST_DURATION_MS - age;
        if (timeUntilExpire < 500) {
            return timeUntilExpire / 500f;
        }
        
        return 1.0f;
    }
    
    /**
     * Calculate slide animation offset
     */
    private float calculateSlideOffset(Toast toast, long currentTime) {
        // For age 150 the progress of 0.5 eases to 0.875, leaving an offset of 0.125 × 260 = 32.5
        // pixels.
        long age = currentTime - toast.spawnTime;
        
        if (age < SLIDE_DURATION_MS) {
            // Slide in from right
            float progress = age / (float)SLIDE_DURATION_MS;
            return (1 - easeOutCubic(progress)) * (TOAST_WIDTH + 10);
        }
        
        return 0;
    }
    
    /**
     * Easing function for smooth animation
     */
    private float easeOutCubic(float x) {
        // Maps 0 to 0 and 1 to 1, moving fast at first and slowing near the end.
        return 1 - (float)Math.pow(1 - x, 3);
    }
    
    /**
     * Render a single toast
     */
    private void renderToast(GuiGraphics graphics, Toast toast, int x, int y, float alpha) {
        // The background peaks at 200 of 255 opacity and the text at 255; each value is shifted
        // into the top byte and ORed with the RGB, so alpha 0.5 gives a background byte of 100.
        int bgAlpha = (int)(alpha * 200);
        int textAlpha = (int)(alpha * 255);
        
        // Background
        int bgColor = (bgAlpha << 24) | 0x2C2C2C;
        int borderColor = (bgAlpha << 24) | 0x55AAFF;
        
        // Draw border
        graphics.m_280509_(x - 1, y - 1, x + TOAST_WIDTH + 1, y + TOAST_HEIGHT + 1, borderColor);
        
        // Draw background
        graphics.m_280509_(x, y, x + TOAST_WIDTH, y + TOAST_HEIGHT, bgColor);
        
        // Draw title (sender name with icon)
        int titleColor = (textAlpha << 24) | 0xFFFFFF;
        // Title and message share an 8 pixel left margin, at 6 and 20 pixels below the toast top.
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, toast.title, x + 8, y + 6, titleColor, false);
        
        // Draw message preview
        int messageColor = (textAlpha << 24) | 0xAAAAAA;
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, toast.message, x + 8, y + 20, messageColor, false);
    }
    
    /**
     * Clear all active toasts
     */
    public void clearAll() {
        synchronized (activeToasts) {
            activeToasts.clear();
        }
    }
    
    /**
     * Test method to show a sample notification
     */
    public void showTestNotification() {
        // Goes through showMessageNotification, so the enabled setting and truncation still apply.
        showMessageNotification("Test Friend", "This is a test message!");
    }
    
    /**
     * Internal toast class
     */
    private static class Toast {
        /**
         * spawnTime is in milliseconds from System.currentTimeMillis and drives expiry and both
         * animations.
         */
        final String title;
        final String message;
        final long spawnTime;
        
        Toast(String title, String message, long spawnTime) {
            this.title = title;
            this.message = message;
            this.spawnTime = spawnTime;
        }
    }
}
