// Stand-in for Forge's mod loading (FML): finds the @Mod class and the @Mod.EventBusSubscriber classes of the mod
// that ships META-INF/mods.toml, builds the mod and registers the subscribers for this side.
package standin.launch;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ModLoading {
    private ModLoading() {}

    /** Builds the mod and registers its event subscribers for the side. */
    public static void load(Dist side) throws Exception {
        ClassLoader loader = ModLoading.class.getClassLoader();
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        for (String name : classNames(loader.getResource("META-INF/mods.toml"))) {
            try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                new ClassReader(in.readAllBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        if (desc.equals("Lnet/minecraftforge/fml/common/Mod;")) mods.add(name);
                        if (desc.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) subscribers.add(name);
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        for (String name : mods) {
            System.out.println("[FML] Loading mod " + name);
            Class.forName(name, true, loader).getConstructor().newInstance();
        }
        for (String name : subscribers) {
            Class<?> type = Class.forName(name, true, loader);
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            // The annotation's modid is not checked here. Forge registers a subscriber only for
            // the mod it names.
            if (!Arrays.asList(sub.value()).contains(side)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS).register(type);
        }
    }

    /** Every class under the root that holds META-INF/mods.toml (a folder or a jar). */
    private static List<String> classNames(URL modsToml) throws Exception {
        List<String> names = new ArrayList<>();
        if (modsToml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) modsToml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root = Paths.get(modsToml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    names.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
                });
            }
        }
        return names;
    }
}
