// Stand-in for Minecraft 1.20.1's FormattedCharSequence: text as the renderer gets it. Here it is plain text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** The text to draw (the stand-in's own accessor). */
    String text();

    /** forward: the text in one style */
    static FormattedCharSequence m_13714_(String text, Style style) {
        // Drops the style, unlike Minecraft, which keeps it on every character.
        return () -> text;
    }
}
