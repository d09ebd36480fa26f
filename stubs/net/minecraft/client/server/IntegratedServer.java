// Stand-in for Minecraft 1.20.1's IntegratedServer: the server behind a single-player world.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private final String worldName;
    private int publishedPort = -1;
    private GameType publishedGameType;

    public IntegratedServer(String worldName) {
        super(8);
        this.worldName = worldName;
    }

    public String getWorldName() {
        return worldName;
    }

    /** initServer */
    public boolean m_7038_() {
        this.m_129985_(true);
        return true;
    }

    /** publishServer: opens the world to LAN on that port */
    public boolean m_7386_(GameType gameType, boolean allowCheats, int port) {
        this.publishedGameType = gameType;
        this.publishedPort = port;
        return true;
    }

    /** isPublished */
    public boolean m_6992_() {
        return publishedPort > 0;
    }

    /** getPort */
    public int m_7010_() {
        return publishedPort;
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
