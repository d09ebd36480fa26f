// Stand-in for Minecraft 1.20.1's Font: text widths in GUI pixels. § and the next character are hidden and
// take no width; most ASCII glyphs are 6 px wide; the line height is 9.
package net.minecraft.client.gui;

public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(String) */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
                continue;
            }
            if (Character.isLowSurrogate(c)) continue;
            width += glyphWidth(c);
        }
        return width;
    }

    private static int glyphWidth(char c) {
        if ("!',.:;i|".indexOf(c) >= 0) return 2;
        if ("`l".indexOf(c) >= 0) return 3;
        if (" I[]t\"()*{}".indexOf(c) >= 0) return 4;
        if ("<>fk".indexOf(c) >= 0) return 5;
        return c < 128 ? 6 : 9;
    }

    /** The text as a person reads it: without § codes. */
    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }
}
