// Stand-in for Minecraft's client launcher: starts the client with the mod's mixins applied, in the working
// directory as its game folder, and reads typed lines from standard input (see standin.launch.ClientGame).
// The screens go to standard output, each followed by an empty line; the game's log goes to standard error.
// Option: --username NAME.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import standin.launch.MixinClassLoader;

public class Main {
    public static void main(String[] args) throws Exception {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[i + 1];
        }
        PrintStream screens = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err);
        Function<String, String> game = start(username);
        screens.println(game.apply("screen"));
        screens.println();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            screens.println(game.apply(line));
            screens.println();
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
