// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement so the mod can run here.
package net.minecraft.client.gui;

/** The GUI font with a fixed metric: every character is 6 pixels wide. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    /** width(text) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** plainSubstrByWidth(text, maxWidth): the longest start of text that fits. */
    public String m_92834_(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / CHAR_WIDTH;
        if (text.codePointCount(0, text.length()) <= fit) return text;
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }
}
