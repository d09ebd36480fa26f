// Stand-in for Minecraft's dedicated server launcher: starts the server in the working directory and reads
// console lines as commands (see standin.launch.ServerGame). Option: --port N (default 25565).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.Function;

import standin.launch.MixinClassLoader;

public class Main {
    public static void main(String[] args) throws Exception {
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        Function<String, String> console = start(port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            console.apply(line);
            if (line.trim().equals("stop")) break;
        }
        System.exit(0);
    }

    /** Starts a dedicated server in this process (its own class loader) and returns its console. */
    @SuppressWarnings("unchecked")
    public static Function<String, String> start(int port) throws Exception {
        ClassLoader game = new MixinClassLoader(Main.class.getClassLoader());
        return (Function<String, String>) game.loadClass("standin.launch.ServerGame")
                .getMethod("start", int.class).invoke(null, port);
    }
}
