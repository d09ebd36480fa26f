// Stand-in for the dedicated server's start and console: builds the mod, posts the server events, opens the game
// port and runs console lines as commands (permission level 4); "stop" posts ServerStoppingEvent and ends.
package standin.launch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class ServerGame implements Function<String, String> {
    private final DedicatedServer server;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final CommandSourceStack console;

    private ServerGame(DedicatedServer server) {
        this.server = server;
        this.console = new CommandSourceStack(line -> {
            String plain = line.replaceAll("§.", "");
            output.add(plain);
            System.out.println(plain);
        }, server, null, 4);
    }

    /** Starts a dedicated server on the port and returns its console (a line in, what it printed out). */
    public static Function<String, String> start(int port) throws Exception {
        ModLoading.load(Dist.DEDICATED_SERVER);
        DedicatedServer server = new DedicatedServer("A Minecraft Server", 20);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        server.start(port);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        System.out.println("[Server] Done! Type commands here, \"stop\" to stop.");
        return new ServerGame(server);
    }

    @Override
    public String apply(String line) {
        output.clear();
        if (line.trim().equals("stop")) {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.halt();
            return "Stopped";
        }
        server.m_129892_().m_230957_(console, line.trim());
        return String.join("\n", output);
    }
}
