package org.braretec.tunnelyrefab.mixin;

import java.lang.reflect.Field;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Mixin to configure server settings based on Tunnely config
 */
@Mixin(IntegratedServer.class)
public abstract class IntegratedServerMixin {

    /**
     * Configure online/offline mode based on Tunnely settings
     */
    @Inject(method = "initServer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/server/IntegratedServer;setUsesAuthentication(Z)V",
            shift = At.Shift.AFTER))
    private void onInitServer(CallbackInfoReturnable<Boolean> cir) {
        // Runs right after the game's own authentication call, so the value set here replaces the
        // one the game chose. The config is read on every server start.
        boolean offlineMode = TunnelConfig.getInstance().isOfflineMode();

        // The double cast is needed because the mixin class does not extend IntegratedServer; at
        // runtime this is the server instance.
        IntegratedServer server = (IntegratedServer)(Object)this;

        // Set authentication based on config
        // offlineMode = true means usesAuthentication = false
        server.m_129985_(!offlineMode);

        if (offlineMode) {
            System.out.println("[Tunnely] Server started in OFFLINE mode - authentication disabled");
        } else {
            System.out.println("[Tunnely] Server started in ONLINE mode - authentication enabled");
        }
    }

    /**
     * Hook into LAN world publishing to set max players from Tunnely config
     */
    @Inject(method = "publishServer", at = @At("RETURN"))
    private void onPublishServer(GameType gameType, boolean allowCheats, int port, CallbackInfoReturnable<Boolean> cir) {
        // Only adjust when publishing returned true; a failed publish leaves the player list as it
        // was.
        if (cir.getReturnValue()) {
            // Get max players from our config
            int configuredMaxPlayers = TunnelConfig.getInstance().getMaxPlayers();

            // Reflection errors are logged and swallowed, so the publish result stays true and the
            // limit keeps its old value.
            try {
                // Access the player list via the server instance
                IntegratedServer server = (IntegratedServer)(Object)this;
                PlayerList playerList = server.m_6846_();

                if (playerList != null) {
                    // Use reflection to modify the maxPlayers field
                    Field maxPlayersField = PlayerList.class.getDeclaredField("maxPlayers");
                    // Needed to write the field when it is not public.
                    maxPlayersField.setAccessible(true);
                    int oldValue = maxPlayersField.getInt(playerList);
                    maxPlayersField.setInt(playerList, configuredMaxPlayers);

                    System.out.println("[Tunnely] Set max players to: " + configuredMaxPlayers + " (was: " + oldValue + ")");
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to set max players: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
