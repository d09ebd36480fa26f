/*
 * Registered on the Forge event bus for the client side only. It checks TunnelyKeybinds.OPEN_MENU
 * once per client tick and opens a new TunnelyMainScreen each time m_90859_ returns true.
 */
package org.braretec.tunnelyrefab.forge.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.braretec.tunnelyrefab.ui.TunnelyKeybinds;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

/**
 * Opens the Tunnely menu when its key (U by default) is pressed.
 */
@Mod.EventBusSubscriber(modid = "tunnelyrefab", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class TunnelyKeyHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks fire in a START phase and an END phase; acting only on END keeps this to one check
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        while (TunnelyKeybinds.OPEN_MENU.m_90859_()) {
            mc.m_91152_(new TunnelyMainScreen(mc.f_91080_));
        }
    }
}
