// Stand-in for Minecraft 1.20.1's Minecraft (the client): the current screen, the world being played, the
// integrated server behind it, and a task queue run on the client thread at each tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    /** font */
    public final Font f_91062_ = new Font();
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** level */
    public volatile ClientLevel f_91073_;
    /** player */
    public volatile LocalPlayer f_91074_;
    /** screen */
    public volatile Screen f_91080_;

    private final String username;
    /**
     * Fixed at 640×360 GUI pixels; the game's window takes its size from the display and follows
     * resizes.
     */
    private final Window window = new Window(640, 360);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread;
    private boolean runningTask;
    private volatile IntegratedServer singleplayerServer;
    private volatile ServerData currentServer;
    private volatile boolean running = true;

    public Minecraft(String username) {
        this.username = username;
        this.clientThread = Thread.currentThread();
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    public String getUsername() {
        return username;
    }

    /** getUser */
    public User m_91094_() {
        // A new User on each call; the game returns the one it was started with.
        return new User(username);
    }

    public void setClientThread(Thread thread) {
        this.clientThread = thread;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getCurrentServer: non-null only while on a remote server */
    public ServerData m_91089_() {
        return currentServer;
    }

    /** hasSingleplayerServer */
    public boolean m_91091_() {
        return singleplayerServer != null;
    }

    /** getSingleplayerServer */
    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    /** setScreen: null shows the title screen outside a world, or the game */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        // Unlike the game, a dead player gets no death screen here; only a missing level turns
        // null into the title screen.
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Plays saves/NAME: starts its integrated server, posts the server events, enters the world. */
    public void playWorld(String name) {
        IntegratedServer server = new IntegratedServer(name);
        server.m_7038_();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        singleplayerServer = server;
        f_91074_ = new LocalPlayer(username);
        server.m_6846_().add(username);
        f_91073_ = new ClientLevel(() -> {});
        m_91152_(null);
    }

    /** Joins a remote server (ConnectScreen). */
    public void setCurrentServer(ServerData server, ClientLevel level) {
        this.currentServer = server;
        this.f_91073_ = level;
        this.f_91074_ = level == null ? null : new LocalPlayer(username);
    }

    /** clearLevel(Screen): stops and leaves the world, then shows the screen */
    public void m_91320_(Screen next) {
        IntegratedServer server = singleplayerServer;
        if (server != null) {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.m_6846_().remove(username);
            server.halt();
        }
        singleplayerServer = null;
        currentServer = null;
        f_91073_ = null;
        f_91074_ = null;
        m_91152_(next);
    }

    /** Runs the task now on the client thread, else at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread && !runningTask) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** One client tick: queued tasks, the screen's tick and the Forge client tick event. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runningTask = true;
            try {
                task.run();
            } finally {
                runningTask = false;
            }
        }
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One frame: the in-game overlay while in a world, then the screen. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(f_91062_);
        if (f_91073_ != null) MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics));
        if (f_91080_ != null) f_91080_.m_88315_(graphics, mouseX, mouseY, 0);
        return graphics;
    }
}
