// Stand-in for Minecraft 1.20.1's MultiLineLabel: text split on "\n" and word-wrapped to a width,
// drawn centred, 9 px apart.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;

public class MultiLineLabel {
    private final Font font;
    private final List<String> lines;

    private MultiLineLabel(Font font, List<String> lines) {
        this.font = font;
        this.lines = lines;
    }

    /** create */
    public static MultiLineLabel m_94341_(Font font, FormattedText text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String tried = line.length() == 0 ? word : line + " " + word;
                // A single word wider than maxWidth stays whole on its own line here, whereas
                // Minecraft's splitter breaks such a word.
                if (line.length() > 0 && font.m_92895_(tried) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(tried);
                }
            }
            lines.add(line.toString());
        }
        return new MultiLineLabel(font, lines);
    }

    /** renderCentered */
    public int m_6276_(GuiGraphics graphics, int centerX, int y) {
        for (String line : lines) {
            graphics.m_280137_(font, line, centerX, y, 0xFFFFFF);
            y += 9;
        }
        return y;
    }
}
