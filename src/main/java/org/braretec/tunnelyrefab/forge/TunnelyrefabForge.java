/*
 * Forge entry point for the mod. The constructor hands the mod event bus to Architectury, runs the
 * shared init, and then subscribes this instance to the global Forge bus. Its three handlers
 * receive command registration and server start and stop events, and each one forwards to shared
 * code.
 */
package org.braretec.tunnelyrefab.forge;

import dev.architectury.platform.forge.EventBuses;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.braretec.tunnelyrefab.Tunnelyrefab;
import org.braretec.tunnelyrefab.commands.TunnelCommand;
import org.braretec.tunnelyrefab.events.ServerEvents;

@Mod("tunnelyrefab")
public final class TunnelyrefabForge {
    
    public TunnelyrefabForge() {
        // Register mod event bus for Architectury
        EventBuses.registerModEventBus("tunnelyrefab", FMLJavaModLoadingContext.get().getModEventBus());
        
        // Initialize common stuff
        Tunnelyrefab.init();
        
        // Register Forge events
        MinecraftForge.EVENT_BUS.register(this);
    }
    
    /**
     * Runs each time commands are registered and adds the tunnel command to that dispatcher.
     */
    @SubscribeEvent
    public void onCommandRegister(RegisterCommandsEvent event) {
        // Register the tunnel command
        TunnelCommand.register(event.getDispatcher());
    }
    
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Delegate to shared implementation
        ServerEvents.onServerStarting(event.getServer());
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Delegate to shared implementation
        ServerEvents.onServerStopping(event.getServer());
    }
}
