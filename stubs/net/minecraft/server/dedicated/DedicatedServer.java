// Stand-in for Minecraft 1.20.1's DedicatedServer: a server with no local player; it opens its game port at start.
package net.minecraft.server.dedicated;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(String motd, int maxPlayers) {
        super(motd, maxPlayers);
    }

    /** Opens the game port. */
    public void start(int port) throws IOException {
        openGamePort(port);
    }

    @Override
    public boolean m_129792_() {
        return false;
    }
}
