// Stand-in for Minecraft 1.20.1's MinecraftServer: players, authentication, the world and the command dispatcher.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final PlayerList playerList;
    private final ServerLevel level = new ServerLevel();
    private final Commands commands = new Commands();
    private boolean usesAuthentication = true;

    protected MinecraftServer(int maxPlayers) {
        this.playerList = new PlayerList(maxPlayers);
    }

    /** isSingleplayer */
    public abstract boolean m_129792_();

    /** setUsesAuthentication */
    public void m_129985_(boolean value) {
        this.usesAuthentication = value;
    }

    /** usesAuthentication */
    public boolean m_129797_() {
        return usesAuthentication;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getPlayerCount */
    public int m_7416_() {
        return playerList.m_11309_();
    }

    /** getMaxPlayers */
    public int m_7418_() {
        return playerList.m_11310_();
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return level;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the console, permission level 4 */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(line -> System.out.println(Component.m_237113_(line).getString()), this, null, 4);
    }
}
