// Stand-in for Minecraft 1.20.1's ConnectScreen: connects the game to a server address with the plain game
// protocol (HELLO <name>) and shows what the server answered; once welcomed, the client is in that world.
package net.minecraft.client.gui.screens;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile String status = "Connecting to the server...";

    private ConnectScreen(Screen parent) {
        super(Component.m_237113_("Connecting"));
        this.parent = parent;
    }

    /** startConnecting */
    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.m_91152_(screen);
        Thread connect = new Thread(() -> screen.connect(minecraft, address, data), "Server Connector");
        connect.setDaemon(true);
        connect.start();
    }

    private void connect(Minecraft minecraft, ServerAddress address, ServerData data) {
        try {
            Socket socket = new Socket(address.m_171863_(), address.m_171866_());
            socket.setSoTimeout(15000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("HELLO " + minecraft.getUsername());
            String answer = in.readLine();
            status = answer == null ? "Connection lost" : answer;
            System.out.println("[Client] " + status);
            if (answer != null && answer.startsWith("WELCOME")) {
                socket.setSoTimeout(0);
                minecraft.execute(() -> minecraft.setCurrentServer(data, new ClientLevel(() -> {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                })));
            } else {
                socket.close();
            }
        } catch (Exception e) {
            status = "Failed to connect to the server: " + e.getMessage();
            System.out.println("[Client] " + status);
        }
    }

    /** What the server answered (or why the connection failed). */
    public String getStatus() {
        return status;
    }

    @Override
    protected void m_7856_() {
        // Back only shows the parent screen again and leaves the connecting thread running,
        // whereas Minecraft's Cancel button also aborts the connection.
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> f_96541_.m_91152_(parent)).m_252987_(f_96543_ / 2 - 100, f_96544_ / 2 + 40, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280137_(f_96547_, status, f_96543_ / 2, f_96544_ / 2 - 20, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
