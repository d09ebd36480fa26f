// Stand-in for Minecraft 1.20.1's GuiGraphics. There are no pixels: it records what is drawn (texts, images,
// filled boxes) with their positions, so a screen can be printed as text. A scissor stack hides what lies
// outside the innermost rectangle.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** One thing drawn: a text (or an image shown as [id]) at x, y; a widget also has its box (x, y, w, h). */
    public record Drawn(int x, int y, String text, int color, int[] box) {}

    private final Font font;
    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Font font) {
        this.font = font;
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    private boolean visible(int x, int y) {
        int[] r = scissors.peek();
        return r == null || x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    private int record(String text, int x, int y, int color) {
        if (visible(x, y + 4)) drawn.add(new Drawn(x, y, text, color, null));
        return x + font.m_92895_(text);
    }

    /** A widget's label, drawn inside its box. */
    public void widget(String text, int x, int y, int width, int height, int color) {
        if (visible(x + width / 2, y + height / 2)) drawn.add(new Drawn(x, y + (height - 8) / 2, text, color, new int[]{x, y, width, height}));
    }

    /** drawCenteredString(String) */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        record(text, centerX - font.m_92895_(text) / 2, y, color);
    }

    /** drawCenteredString(Component) */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    /** drawString, with shadow */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return record(text, x, y, color);
    }

    /** drawString */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return record(text, x, y, color);
    }

    /** fill: a box, recorded only as a background (no text) */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
    }

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** enableScissor: nested rectangles intersect */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] top = scissors.peek();
        int[] r = top == null ? new int[]{x1, y1, x2, y2}
                : new int[]{Math.max(x1, top[0]), Math.max(y1, top[1]), Math.min(x2, top[2]), Math.min(y2, top[3])};
        scissors.push(r);
    }

    /** disableScissor */
    public void m_280618_() {
        if (!scissors.isEmpty()) scissors.pop();
    }

    /** blit: an image, shown as its id */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        record("[image " + texture + "]", x, y, 0xFFFFFF);
    }
}
