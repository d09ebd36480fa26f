// Stand-in for the game's class loading (ModLauncher): loads the game, the mod and their libraries itself
// (child first), so the mod's mixins are applied to the game classes they target.
package standin.launch;

import java.io.InputStream;

public class MixinClassLoader extends ClassLoader {
    private final ClassLoader source;
    private final MixinTransformer mixins;

    public MixinClassLoader(ClassLoader source) {
        super(ClassLoader.getPlatformClassLoader());
        this.source = source;
        // Applies just this one named config; under ModLauncher, Mixin loads each config a Forge
        // mod lists in its jar manifest's MixinConfigs attribute.
        this.mixins = new MixinTransformer(source, "tunnelyrefab.mixins.json");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && isJdk(name)) {
                return source.loadClass(name);
            }
            if (loaded == null) {
                byte[] bytes;
                try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) return super.loadClass(name, resolve);
                    bytes = in.readAllBytes();
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (mixins.isTarget(name)) bytes = mixins.transform(name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private static boolean isJdk(String name) {
        for (String prefix : new String[]{"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.", "org.ietf."}) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    public java.net.URL getResource(String name) {
        return source.getResource(name);
    }

    @Override
    public java.util.Enumeration<java.net.URL> getResources(String name) throws java.io.IOException {
        return source.getResources(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return source.getResourceAsStream(name);
    }
}
