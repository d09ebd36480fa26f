// Stand-in for Minecraft 1.20.1's AbstractSelectionList: a scrolling column of rows between y0 and y1.
// Rows are 220 px wide and centred; a click on a row goes to that row's entry; a scroll moves half a row a step.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerEventHandler
        implements Renderable, NarratableEntry {
    protected final Minecraft f_93386_;
    protected final int f_93387_;
    /** width */
    protected int f_93388_;
    protected int f_93389_;
    protected int f_93390_;
    protected int f_93391_;
    protected int f_93392_;
    protected int f_93393_;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.f_93389_ = height;
        this.f_93390_ = y0;
        this.f_93391_ = y1;
        this.f_93387_ = itemHeight;
        this.f_93393_ = 0;
        this.f_93392_ = width;
    }

    @Override
    public List<E> m_6702_() {
        return entries;
    }

    /** clearEntries */
    protected final void m_93516_() {
        entries.clear();
        selected = null;
    }

    /** addEntry */
    protected int m_7085_(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    /** setSelected */
    public void m_6987_(E entry) {
        this.selected = entry;
    }

    /** getRowWidth */
    public int m_5759_() {
        return 220;
    }

    /** getRowLeft */
    public int m_5747_() {
        return f_93393_ + f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    /** getScrollbarPosition */
    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    private int maxScroll() {
        return Math.max(0, entries.size() * f_93387_ + 4 - (f_93391_ - f_93390_ - 4));
    }

    private int rowTop(int index) {
        return f_93390_ + 4 - (int) scrollAmount + index * f_93387_;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the entries are drawn here, clipped to the space between y0 and y1; Minecraft's
        // list also paints a background, a highlight around the selected row and a scrollbar.
        graphics.m_280588_(f_93393_, f_93390_, f_93392_, f_93391_);
        int left = m_5747_();
        int rowWidth = m_5759_();
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + f_93387_ < f_93390_ || top > f_93391_) continue;
            boolean hovered = entryAt(mouseX, mouseY) == entries.get(i);
            entries.get(i).m_6311_(graphics, i, top, left, rowWidth, f_93387_ - 4, mouseX, mouseY, hovered, partialTick);
        }
        graphics.m_280618_();
    }

    private E entryAt(double x, double y) {
        int half = m_5759_() / 2;
        int center = f_93393_ + f_93388_ / 2;
        int index = (int) Math.floor((y - f_93390_ + scrollAmount - 4) / f_93387_);
        if (x < m_5756_() && x >= center - half && x <= center + half && y >= f_93390_ && y <= f_93391_
                && index >= 0 && index < entries.size() && y - f_93390_ + scrollAmount - 4 >= 0) {
            return entries.get(index);
        }
        return null;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= f_93390_ && mouseY <= f_93391_ && mouseX >= f_93393_ && mouseX <= f_93392_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click in the scrollbar column does nothing here, whereas Minecraft starts dragging the
        // scrollbar.
        if (!m_5953_(mouseX, mouseY)) return false;
        E entry = entryAt(mouseX, mouseY);
        if (entry != null && entry.m_6375_(mouseX, mouseY, button)) {
            m_7522_(entry);
            m_7897_(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scrollAmount = Math.max(0, Math.min(maxScroll(), scrollAmount - delta * f_93387_ / 2.0));
        return true;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private boolean focused;

        /** render */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            return false;
        }

        @Override
        public void m_93692_(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean m_93696_() {
            return focused;
        }
    }
}
