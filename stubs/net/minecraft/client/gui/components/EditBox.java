// Stand-in for Minecraft 1.20.1's EditBox: a one-line text field. Typing goes in at the cursor while focused;
// Backspace, Delete, arrows, Home and End edit; the filter rejects any change that fails it; 32 characters
// by default; the hint shows while empty; a formatter changes how the text is drawn.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> filter = s -> true;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, cursor) -> () -> text;
    private Component hint;
    private int frame;

    /**
     * The font is ignored here; Minecraft's edit box uses it to measure and draw the text.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** setMaxLength */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
        }
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setValue */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setFilter */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setFormatter */
    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    /** tick: the cursor blinks */
    public void m_94120_() {
        frame++;
    }

    private void change(String next, int nextCursor) {
        if (!filter.test(next)) return;
        value = next;
        cursor = nextCursor;
    }

    /** insertText */
    public void m_94164_(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        String add = text.length() > room ? text.substring(0, room) : text;
        change(value.substring(0, cursor) + add + value.substring(cursor), cursor + add.length());
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Accepts '§', unlike Minecraft, which lets through only allowed chat characters and so
        // rejects it.
        if (!m_93696_() || !f_93623_ || c < ' ' || c == 127) return false;
        m_94164_(String.valueOf(c));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // No selection, clipboard or word deletion, unlike Minecraft, where Shift, Ctrl+A, C, V
        // and X and Ctrl with Backspace or Delete all act.
        if (!m_93696_() || !f_93623_) return false;
        switch (keyCode) {
            case 259: // Backspace
                if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
                return true;
            case 261: // Delete
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
                return true;
            case 263: // Left
                cursor = Math.max(0, cursor - 1);
                return true;
            case 262: // Right
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            case 268: // Home
                cursor = 0;
                return true;
            case 269: // End
                cursor = value.length();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void drawWidget(GuiGraphics graphics, int mouseX, int mouseY) {
        String shown = value.isEmpty() && hint != null ? hint.getString() : formatter.apply(value, 0).text();
        // The "_" mark is shown whenever focused, at the end, ignoring frame and cursor; Minecraft
        // blinks it at the cursor and formats only the visible part.
        graphics.widget("{" + shown + (m_93696_() ? "_" : "") + "}", m_252754_(), m_252907_(), width, height, 0xE0E0E0);
    }
}
