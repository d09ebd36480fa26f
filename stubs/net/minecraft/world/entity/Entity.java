// Stand-in for Minecraft 1.20.1's Entity: a name and a UUID.
package net.minecraft.world.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Entity {
    private final String name;
    private final UUID uuid;

    public Entity(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }
}
