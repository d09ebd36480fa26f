// Stand-in for Minecraft 1.20.1's MouseHandler: whether the left button is held.
package net.minecraft.client;

public class MouseHandler {
    private volatile boolean leftPressed;

    /** isLeftPressed */
    public boolean m_91560_() {
        return leftPressed;
    }

    public void setLeftPressed(boolean pressed) {
        this.leftPressed = pressed;
    }
}
