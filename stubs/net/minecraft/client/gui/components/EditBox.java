// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement so the mod can run here.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A one-line text input. While focused it takes typed characters and the editing keys
 * (Backspace, Delete, Left, Right, Home, End, Ctrl+A); other keys, Enter among them, are left to
 * the screen. Each change of the value is passed to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength: a longer value is cut. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    /** setValue: cut to the maximum length; the cursor goes to the end. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = highlight = value.length();
        changed();
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    /** tick (cursor blink: nothing to draw here) */
    public void m_94120_() {}

    /** setHint: grey text shown while the value is empty. */
    public void m_257771_(Component hint) { this.hint = hint; }

    public String getValue() { return value; }

    /** insertText: replaces the selection, cut to the room left. */
    public void insertText(String text) {
        int start = Math.min(cursor, highlight);
        int end = Math.max(cursor, highlight);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length() + (end - start);
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        value = value.substring(0, start) + insert + value.substring(end);
        cursor = highlight = start + insert.length();
        changed();
    }

    private boolean editing() { return f_93624_ && m_93696_(); }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!editing() || !allowed(codePoint)) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!editing()) return false;
        if (keyCode == 65 && Screen.m_96637_()) {
            cursor = value.length();
            highlight = 0;
            return true;
        }
        switch (keyCode) {
            case 259 -> erase(-1);
            case 261 -> erase(1);
            case 263 -> move(cursor - 1);
            case 262 -> move(cursor + 1);
            case 268 -> move(0);
            case 269 -> move(value.length());
            default -> { return false; }
        }
        return true;
    }

    private void erase(int direction) {
        if (cursor != highlight) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursor + direction));
        if (other == cursor) return;
        int start = Math.min(cursor, other);
        value = value.substring(0, start) + value.substring(Math.max(cursor, other));
        cursor = highlight = start;
        changed();
    }

    private void move(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
        if (!Screen.m_96638_()) highlight = cursor;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) return false;
        boolean hit = inside(mouseX, mouseY);
        if (!hit) {
            m_93692_(false);
            return false;
        }
        if (button != 0) return false;
        m_93692_(true);
        int offset = (int) ((mouseX - m_252754_() - 4) / Font.CHAR_WIDTH);
        cursor = highlight = Math.max(0, Math.min(value.length(), offset));
        return true;
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String shown = value.isEmpty() && hint != null && !m_93696_() ? hint.getString() : value;
        graphics.record(describe("editbox", shown) + (value.isEmpty() && hint != null ? " hint" : ""));
        graphics.m_280488_(font, font.m_92834_(shown, m_5711_() - 8), m_252754_() + 4, m_252907_() + (getHeight() - 8) / 2,
                value.isEmpty() ? 0x707070 : 0xE0E0E0);
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private static boolean allowed(char c) { return c >= ' ' && c != 127 && c != '\u00a7'; }
}
