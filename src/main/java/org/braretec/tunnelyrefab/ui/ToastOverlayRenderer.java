/*
 * Reads the window's width and height on each call and passes them, with the graphics context, to
 * the shared toast manager's render. It returns early when the client or its window is missing.
 */
package org.braretec.tunnelyrefab.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Handles toast notification rendering during game GUI render phase.
 */
public class ToastOverlayRenderer {

    public static void onRenderGameOverlay(GuiGraphics graphics) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91268_() == null) return;

        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        ToastNotificationManager.getInstance().render(graphics, screenWidth, screenHeight);
    }
}
