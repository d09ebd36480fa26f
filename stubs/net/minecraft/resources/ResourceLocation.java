// Stand-in for Minecraft 1.20.1's ResourceLocation: a namespaced id ("minecraft" by default).
package net.minecraft.resources;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    /**
     * Keeps the whole text as the path; Minecraft splits off a namespace before a colon.
     */
    public ResourceLocation(String path) {
        this("minecraft", path);
    }

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
