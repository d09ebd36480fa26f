// Stand-in for Minecraft 1.20.1's SharedConstants: the game version is 1.20.1.
package net.minecraft;

public class SharedConstants {
    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return () -> "1.20.1";
    }
}
