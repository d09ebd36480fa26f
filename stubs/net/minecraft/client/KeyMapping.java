// Stand-in for Minecraft 1.20.1's KeyMapping: a named key; each press is counted until consumed.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final int keyCode;
    private final AtomicInteger clickCount = new AtomicInteger();

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** consumeClick */
    public boolean m_90859_() {
        return clickCount.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }

    /** A key press: counted on every mapping bound to that key. Returns whether one was bound. */
    public static boolean click(int keyCode) {
        boolean any = false;
        for (KeyMapping mapping : ALL) {
            if (mapping.keyCode == keyCode) {
                mapping.clickCount.incrementAndGet();
                any = true;
            }
        }
        return any;
    }
}
