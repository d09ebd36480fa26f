// Stand-in for Minecraft 1.20.1's KeyboardHandler: the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    /** getClipboard */
    public String m_90876_() {
        return clipboard;
    }

    /** setClipboard */
    public void m_90911_(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
