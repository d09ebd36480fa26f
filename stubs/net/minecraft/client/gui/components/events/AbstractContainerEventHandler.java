// Stand-in for Minecraft 1.20.1's AbstractContainerEventHandler: passes events on to its children
// (clicks in order, the first taker focused; scrolls and releases to the child under the cursor;
// drags, keys and typed characters to the focused child).
package net.minecraft.client.gui.components.events;

import java.util.List;

public abstract class AbstractContainerEventHandler implements GuiEventListener {
    private GuiEventListener focused;
    private boolean dragging;
    private boolean containerFocused;

    /** children */
    public abstract List<? extends GuiEventListener> m_6702_();

    /** setFocused(GuiEventListener) */
    public void m_7522_(GuiEventListener listener) {
        // Refocusing the current child does nothing here; Minecraft still calls setFocused(false)
        // and then setFocused(true) on it.
        if (focused == listener) return;
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    /** setDragging */
    public void m_7897_(boolean dragging) {
        this.dragging = dragging;
    }

    private GuiEventListener childAt(double x, double y) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_5953_(x, y)) return child;
        }
        return null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) m_7897_(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    @Override
    public void m_93692_(boolean focused) {
        this.containerFocused = focused;
    }

    @Override
    public boolean m_93696_() {
        return containerFocused;
    }
}
