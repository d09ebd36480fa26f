// Stand-in for Minecraft's client launcher: starts the client with the mod's mixins applied, in the working
// directory as its game folder, and reads typed lines from standard input (see standin.launch.ClientGame).
// Option: --username NAME.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.Function;

import standin.launch.MixinClassLoader;

public class Main {
    public static void main(String[] args) throws Exception {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[i + 1];
        }
        Function<String, String> game = start(username);
        System.out.println(game.apply("screen"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(game.apply(line));
            if (line.trim().equals("quit")) break;
        }
        System.exit(0);
    }

    /** Starts a client in this process (its own class loader) and returns its typed-line interface. */
    @SuppressWarnings("unchecked")
    public static Function<String, String> start(String username) throws Exception {
        ClassLoader game = new MixinClassLoader(Main.class.getClassLoader());
        return (Function<String, String>) game.loadClass("standin.launch.ClientGame")
                .getMethod("start", String.class).invoke(null, username);
    }
}
