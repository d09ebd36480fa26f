// Stand-in for Minecraft 1.20.1's Style: the stand-in draws no styles, so only the empty one exists.
package net.minecraft.network.chat;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style();

    private Style() {}
}
