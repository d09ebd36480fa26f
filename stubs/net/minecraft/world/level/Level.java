// Stand-in for Minecraft 1.20.1's Level.
package net.minecraft.world.level;

public abstract class Level {
    /** isClientSide */
    public final boolean f_46443_;

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    /** disconnect */
    public void m_7462_() {
    }
}
