// Stand-in for Minecraft 1.20.1's PlayerList: who is on the server and how many may join
// (the field keeps its name maxPlayers: IntegratedServerMixin reflects on it).
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private int maxPlayers;
    private final List<String> players = new CopyOnWriteArrayList<>();

    public PlayerList(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public void add(String name) {
        players.add(name);
    }

    public void remove(String name) {
        players.remove(name);
    }

    /** getPlayerCount */
    public int m_11309_() {
        return players.size();
    }

    /** getMaxPlayers */
    public int m_11310_() {
        return maxPlayers;
    }
}
