// Stand-in for Minecraft 1.20.1's User: the account the client was started with. Offline, as here, its UUID
// comes from the name, as the player's does.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class User {
    private final UUID uuid;

    public User(String name) {
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** getUuid: as the launcher passes it, without dashes */
    public String m_92545_() {
        return uuid.toString().replace("-", "");
    }
}
