// Stand-in for Minecraft 1.20.1's Checkbox: a click toggles it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    @Override
    public void m_5691_() {
        selected = !selected;
    }

    /** selected */
    public boolean m_93840_() {
        return selected;
    }

    /**
     * Draws a text marker where Minecraft draws the checkbox texture.
     */
    @Override
    protected void drawWidget(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.widget((selected ? "[x] " : "[ ] ") + m_6035_().getString(), m_252754_(), m_252907_(), width, height, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
