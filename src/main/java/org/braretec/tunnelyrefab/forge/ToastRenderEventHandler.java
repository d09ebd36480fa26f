package org.braretec.tunnelyrefab.forge;

import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.braretec.tunnelyrefab.ui.ToastOverlayRenderer;

/**
 * Handles rendering toasts via Forge event system.
 * Uses RenderGuiOverlayEvent for in-game rendering.
 */
public class ToastRenderEventHandler {
    
    private static boolean registered = false;
    
    /**
     * Register the render event handler.
     * Called from ClientSetup.
     */
    public static void register(FMLClientSetupEvent event) {
        // An instance is registered because the handler method is non-static. Each call adds
        // another instance, so register must run once or toasts are drawn more than once.
        MinecraftForge.EVENT_BUS.register(new ToastRenderEventHandler());
        registered = true;
        
        System.out.println("[Tunnely Toast] Event handler registered");
    }
    
    /**
     * Render toasts after all other GUI elements (hotbar, crosshair, etc.)
     */
    @SubscribeEvent
    public void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // The Post phase runs after the other GUI overlays, which keeps toasts drawn on top of the
        // hotbar and crosshair.
        ToastOverlayRenderer.onRenderGameOverlay(event.getGuiGraphics());
    }
}
