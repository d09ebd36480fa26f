package org.braretec.tunnelyrefab.tunnel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Opens a single-player world to LAN for hosting (client only; TunnelManager also runs on dedicated servers).
 */
final class LanPublisher {
    private LanPublisher() {}

    /**
     * Publish the integrated server if it isn't yet, with the host's online/offline mode and default game mode.
     * Returns the LAN port, or -1.
     */
    static int publish(MinecraftServer server) throws Exception {
        IntegratedServer integrated = (IntegratedServer) server;
        if (!integrated.m_6992_()) {
            TunnelConfig config = TunnelConfig.getInstance();
            GameType gameType = GameType.m_46400_(config.getDefaultGamemode());
            Runnable publish = () -> {
                integrated.m_129985_(!config.isOfflineMode());
                boolean published = integrated.m_7386_(gameType, false, HttpUtil.m_13939_());
                System.out.println("[Tunnely] Opened world to LAN: " + published + " (" + gameType + ")");
            };
            // Vanilla opens to LAN on the client thread
            CompletableFuture.runAsync(publish, Minecraft.m_91087_()).get(10, TimeUnit.SECONDS);
        }
        return integrated.m_7010_();
    }
}
