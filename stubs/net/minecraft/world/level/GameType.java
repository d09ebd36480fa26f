// Stand-in for Minecraft 1.20.1's GameType.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** getName */
    public String m_46405_() {
        return name().toLowerCase();
    }

    /** byName: the game mode of that name, survival otherwise */
    public static GameType m_46400_(String name) {
        for (GameType type : values()) {
            if (type.m_46405_().equals(name)) return type;
        }
        return SURVIVAL;
    }
}
