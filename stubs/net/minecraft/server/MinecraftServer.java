// Stand-in for Minecraft 1.20.1's MinecraftServer: players, authentication, the world, the command dispatcher,
// and the game port. The game protocol is plain: a connection sends "HELLO <name>", the server answers
// "WELCOME <name> TO <world>", counts the player while connected and echoes every later line.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final PlayerList playerList;
    private final ServerLevel level = new ServerLevel();
    private final Commands commands = new Commands();
    private boolean usesAuthentication = true;
    private final String name;
    private volatile ServerSocket gamePort;

    protected MinecraftServer(String name, int maxPlayers) {
        this.name = name;
        this.playerList = new PlayerList(maxPlayers);
    }

    /** getPort: the open game port, or -1 */
    public int m_7010_() {
        ServerSocket socket = gamePort;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /** Opens the game port (0: any free port) on this machine. */
    protected void openGamePort(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        gamePort = socket;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Thread player = new Thread(() -> serve(connection), "Server connection");
                    player.setDaemon(true);
                    player.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "Server listener");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("[Server] Game port " + socket.getLocalPort() + " open for " + name);
    }

    private void serve(Socket connection) {
        String player = null;
        try (connection;
             BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(connection.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (player == null && line.startsWith("HELLO ")) {
                    player = line.substring(6).trim();
                    playerList.add(player);
                    out.println("WELCOME " + player + " TO " + name);
                } else {
                    out.println(line);
                }
            }
        } catch (IOException ignored) {
            // the player left
        } finally {
            if (player != null) playerList.remove(player);
        }
    }

    /** Stops the server: the game port closes. */
    public void halt() {
        try {
            if (gamePort != null) gamePort.close();
        } catch (IOException ignored) {
        }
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
}
