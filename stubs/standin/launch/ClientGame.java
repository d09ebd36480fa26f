// Stand-in for the Minecraft client's start and its window: runs the game on a client thread (20 ticks a second)
// and takes typed lines in place of mouse and keyboard. After each line it prints the current screen as text.
// Lines: click LABEL [#N] | type N TEXT (replaces the box's text) | key NAME | scroll N | chat /COMMAND | tab /PARTIAL | wait SECONDS |
// screen [codes] | quit
package standin.launch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Turns each typed line into an action queued on the client thread, which runs queued actions
 * between ticks; it then renders a frame and prints the drawn texts instead of showing a window.
 * No real mouse or keyboard is read: a click goes to the centre of the box of a drawn text found
 * by its label.
 */
public class ClientGame implements Function<String, String> {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("ESC", 256), Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259),
            Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264),
            Map.entry("UP", 265), Map.entry("HOME", 268), Map.entry("END", 269), Map.entry("SPACE", 32));

    private final Minecraft mc;
    private final BlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
    private final List<String> chat = new CopyOnWriteArrayList<>();

    private ClientGame(Minecraft mc) {
        this.mc = mc;
    }

    /** Starts a client for the player and returns its typed-line interface. */
    public static Function<String, String> start(String username) throws Exception {
        Minecraft mc = new Minecraft(username);
        ModLoading.load(Dist.CLIENT);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterKeyMappingsEvent(new ArrayList<>()));
        CompletableFuture.runAsync(() -> modBus.post(new FMLClientSetupEvent())).get(); // FML: a parallel thread

        ClientGame game = new ClientGame(mc);
        Thread client = new Thread(game::run, "Render thread");
        client.setDaemon(true);
        mc.setClientThread(client);
        client.start();
        game.onClient(() -> {
            mc.m_91152_(new TitleScreen());
            return null;
        });
        return game;
    }

    private void run() {
        while (mc.isRunning()) {
            long next = System.currentTimeMillis() + 50;
            mc.tick();
            Runnable line;
            while ((line = lines.poll()) != null) line.run();
            long rest = next - System.currentTimeMillis();
            if (rest > 0) {
                try {
                    Runnable waiting = lines.poll(rest, TimeUnit.MILLISECONDS);
                    if (waiting != null) waiting.run();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private <T> T onClient(Supplier<T> action) {
        FutureTask<T> task = new FutureTask<>(action::get);
        lines.add(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException(cause.toString(), cause);
        }
    }

    /** Runs one typed line and returns the screen as printed after it. */
    @Override
    public String apply(String line) {
        String[] parts = line.trim().split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        String note = "";
        boolean codes = false;
        try {
            switch (parts[0]) {
                case "click" -> note = onClient(() -> click(arg));
                case "type" -> note = onClient(() -> type(arg));
                case "key" -> note = onClient(() -> key(arg.trim().toUpperCase()));
                case "scroll" -> onClient(() -> mc.f_91080_ == null ? null
                        : mc.f_91080_.m_6050_(mc.f_91080_.f_96543_ / 2.0, mc.f_91080_.f_96544_ / 2.0, Double.parseDouble(arg.trim())));
                case "chat" -> note = onClient(() -> chat(arg.trim()));
                case "tab" -> note = onClient(() -> tab(arg.trim()));
                case "wait" -> Thread.sleep((long) (Double.parseDouble(arg.trim()) * 1000));
                case "screen", "" -> codes = arg.trim().equals("codes");
                case "quit" -> {
                    onClient(() -> { // quitting leaves the world first, as the game does
                        if (mc.f_91073_ != null) {
                            mc.f_91073_.m_7462_();
                            mc.m_91320_(new TitleScreen());
                        }
                        return null;
                    });
                    mc.stop();
                    return "Bye";
                }
                default -> note = "Unknown line: " + line;
            }
            Thread.sleep(120); // a couple of ticks pass, as they would while a person looks at the screen
        } catch (Exception e) {
            note = "Error: " + e.getMessage();
        }
        boolean keepCodes = codes;
        String screen = onClient(() -> print(keepCodes));
        return note.isEmpty() ? screen : note + "\n" + screen;
    }

    private String click(String arg) {
        String label = arg;
        int nth = 1;
        int hash = arg.lastIndexOf(" #");
        if (hash > 0 && arg.substring(hash + 2).matches("\\d+")) {
            label = arg.substring(0, hash);
            nth = Integer.parseInt(arg.substring(hash + 2));
        }
        Screen screen = mc.f_91080_;
        if (screen == null) return "No screen is open";
        List<GuiGraphics.Drawn> frame = mc.render(-1, -1).drawn(); // what is on screen now
        List<GuiGraphics.Drawn> matches = new ArrayList<>();
        for (boolean widgets : new boolean[]{true, false}) { // widgets first, then texts the screen handles itself
            for (GuiGraphics.Drawn d : frame) {
                if ((d.box() != null) == widgets && Font.strip(d.text()).contains(label)) matches.add(d);
            }
        }
        if (matches.size() >= nth) {
            GuiGraphics.Drawn d = matches.get(nth - 1);
            int[] box = d.box() != null ? d.box() : new int[]{d.x(), d.y(), mc.f_91062_.m_92895_(d.text()), 8};
            double x = box[0] + box[2] / 2.0;
            double y = box[1] + box[3] / 2.0;
            screen.m_94757_(x, y); // the mouse moves there first
            mc.render((int) x, (int) y);
            mc.f_91067_.setLeftPressed(true);
            screen.m_6375_(x, y, 0);
            mc.render((int) x, (int) y);
            mc.f_91067_.setLeftPressed(false);
            screen.m_6348_(x, y, 0);
            return "";
        }
        return "Nothing to click: " + arg;
    }

    private String type(String arg) {
        String[] parts = arg.split(" ", 2);
        int n = Integer.parseInt(parts[0]);
        String text = parts.length > 1 ? parts[1] : "";
        Screen screen = mc.f_91080_;
        if (screen == null) return "No screen is open";
        List<EditBox> boxes = new ArrayList<>();
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof EditBox box && box.f_93624_) boxes.add(box);
        }
        if (n < 1 || n > boxes.size()) return "No edit box " + n + " (there are " + boxes.size() + ")";
        screen.m_7522_(boxes.get(n - 1));
        boxes.get(n - 1).m_94144_(""); // the old text is selected and typed over
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        return "";
    }

    private String key(String name) {
        Integer code = KEYS.get(name);
        if (code == null && name.length() == 1) code = (int) name.charAt(0);
        if (code == null) return "Unknown key " + name;
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_7933_(code, 0, 0);
        } else if (code == 256 && mc.f_91073_ != null) {
            mc.m_91152_(new PauseScreen(true));
        } else if (!KeyMapping.click(code)) {
            return "Nothing is bound to " + name;
        }
        return "";
    }

    private String chat(String command) {
        MinecraftServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return "Not in a single-player world";
        chat.add("> " + command);
        // Unlike the game, where a command is typed into a chat screen and sent from there, the
        // command runs straight on the integrated server here, and its output lands in this chat
        // list.
        server.m_129892_().m_230957_(new CommandSourceStack(chat::add, server, mc.f_91074_, 4), command);
        return "";
    }

    private String tab(String partial) {
        MinecraftServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) return "Not in a single-player world";
        CommandSourceStack source = new CommandSourceStack(chat::add, server, mc.f_91074_, 4);
        StringBuilder out = new StringBuilder("Suggestions:");
        server.m_129892_().m_82094_().getCompletionSuggestions(partial.startsWith("/") ? partial.substring(1) : partial, source)
                .getList().forEach(s -> out.append("\n  ").append(s.text())
                        .append(s.tooltip() != null ? "  (" + Font.strip(s.tooltip().getString()) + ")" : ""));
        return out.toString();
    }

    /** The frame as text: what is drawn, row by row, then the latest chat lines; § colour codes kept if asked. */
    private String print(boolean keepCodes) {
        List<GuiGraphics.Drawn> frame = mc.render(-1, -1).drawn();
        String title = mc.f_91080_ != null ? mc.f_91080_.getClass().getSimpleName()
                : mc.f_91073_ != null ? "In game" : "No screen";
        StringBuilder out = new StringBuilder("== " + title + " ==");
        TreeMap<Integer, List<GuiGraphics.Drawn>> rows = new TreeMap<>();
        for (GuiGraphics.Drawn d : frame) {
            Integer row = rows.floorKey(d.y());
            if (row == null || d.y() - row > 4) row = d.y();
            rows.computeIfAbsent(row, r -> new ArrayList<>()).add(d);
        }
        for (List<GuiGraphics.Drawn> row : rows.values()) {
            row.sort(Comparator.comparingInt(GuiGraphics.Drawn::x));
            StringBuilder line = new StringBuilder();
            for (GuiGraphics.Drawn d : row) {
                String text = (keepCodes ? d.text() : Font.strip(d.text())).trim();
                if (text.isEmpty()) continue;
                if (line.length() > 0) line.append("   ");
                line.append(text);
            }
            if (line.length() > 0) out.append("\n").append(line);
        }
        for (int i = Math.max(0, chat.size() - 12); i < chat.size(); i++) { // the chat shows its latest lines
            out.append("\n[Chat] ").append(Font.strip(chat.get(i)));
        }
        if (Util.OS.lastOpened != null) {
            out.append("\n[Browser] opened ").append(Util.OS.lastOpened);
            Util.OS.lastOpened = null;
        }
        return out.toString();
    }
}
