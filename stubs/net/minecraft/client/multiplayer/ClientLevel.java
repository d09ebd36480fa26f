// Stand-in for Minecraft 1.20.1's ClientLevel: the world the client shows; disconnect closes its connection.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Runnable onDisconnect;

    public ClientLevel(Runnable onDisconnect) {
        super(true);
        this.onDisconnect = onDisconnect;
    }

    @Override
    public void m_7462_() {
        onDisconnect.run();
    }
}
