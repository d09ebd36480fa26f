// Stand-in for Minecraft 1.20.1's ServerData: a server list entry.
package net.minecraft.client.multiplayer;

public class ServerData {
    public ServerData(String name, String ip, boolean lan) {
    }
}
