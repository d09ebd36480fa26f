// Stand-in for Minecraft 1.20.1's IntegratedServer: the server behind a single-player world.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private GameType publishedGameType;

    public IntegratedServer(String worldName) {
        super(worldName, 8);
    }

    /** initServer */
    public boolean m_7038_() {
        this.m_129985_(true);
        return true;
    }

    /** publishServer: opens the world to LAN on that port */
    public boolean m_7386_(GameType gameType, boolean allowCheats, int port) {
        try {
            openGamePort(port);
        } catch (java.io.IOException e) {
            System.out.println("[Server] Could not open port " + port + ": " + e.getMessage());
            return false;
        }
        this.publishedGameType = gameType;
        return true;
    }

    /** isPublished */
    public boolean m_6992_() {
        return m_7010_() > 0;
    }

    /** The game mode the world was opened to LAN with. */
    public GameType getPublishedGameType() {
        return publishedGameType;
    }

    @Override
    public boolean m_129792_() {
        return true;
    }
}
