/*
 * Client-only subscriber on the mod event bus: it registers the menu key mapping and, at client
 * setup, hooks the toast renderer onto the Forge game bus.
 */
package org.braretec.tunnelyrefab.forge.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.braretec.tunnelyrefab.forge.ToastRenderEventHandler;
import org.braretec.tunnelyrefab.ui.TunnelyKeybinds;

/**
 * Dist.CLIENT keeps this class from loading on a dedicated server, where key mappings and GUI
 * rendering do not exist.
 */
@Mod.EventBusSubscriber(modid = "tunnelyrefab", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class TunnelyrefabForgeClient {
    
    @SubscribeEvent
    public static void onKeyRegister(RegisterKeyMappingsEvent event) {
        event.register(TunnelyKeybinds.OPEN_MENU);
    }
    
    /**
     * Register toast rendering after Forge is fully initialized.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Register Forge event handler for rendering toasts
        ToastRenderEventHandler.register(event);
    }
}
