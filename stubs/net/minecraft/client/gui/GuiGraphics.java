// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement so the mod can run here.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws nothing: each draw call is recorded as one text line (positions after the pose), e.g.
 * {@code text "Save" 12,40 #e1f1e5}, {@code fill 0,0 10,10 #ff000000}, {@code blit ns:path 2,2 24x24},
 * {@code tooltip "a" | "b" at 5,6}.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> lines = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final float[] color = {1, 1, 1, 1};

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** drawString(font, text, x, y, color): returns the x after the text. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        texts.add(text);
        lines.add("text \"" + text + "\" " + at(x, y) + " #" + hex(color & 0xFFFFFF, 6) + scale());
        return x + font.m_92895_(text);
    }

    /** fill(x1, y1, x2, y2, color) */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        lines.add("fill " + at(x1, y1) + " " + at(x2, y2) + " #" + hex(color, 8));
    }

    /** renderOutline(x, y, width, height, color) */
    public void m_280637_(int x, int y, int width, int height, int color) {
        lines.add("outline " + at(x, y) + " " + width + "x" + height + " #" + hex(color, 8));
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        lines.add("blit " + texture + " " + at(x, y) + " " + width + "x" + height + scale()
                + (color[0] == 1 && color[1] == 1 && color[2] == 1 && color[3] == 1 ? "" : " tint " + color[0] + "," + color[1] + "," + color[2] + "," + color[3]));
    }

    /** setColor(r, g, b, a): tint for later blits. */
    public void m_280246_(float r, float g, float b, float a) {
        color[0] = r; color[1] = g; color[2] = b; color[3] = a;
    }

    /** renderTooltip(font, text, x, y) */
    public void m_280557_(Font font, Component text, int x, int y) {
        tooltip(List.of(text.getString()), x, y);
    }

    /** renderTooltip(font, lines, image, x, y); the image part is not drawn. */
    public void m_280677_(Font font, List<Component> text, Optional<?> image, int x, int y) {
        tooltip(text.stream().map(Component::getString).toList(), x, y);
    }

    /** Plain: a tooltip of these lines at x, y. */
    public void tooltip(List<String> text, int x, int y) {
        texts.addAll(text);
        lines.add("tooltip " + text.stream().map(line -> "\"" + line + "\"").collect(Collectors.joining(" | "))
                + " at " + at(x, y));
    }

    /** Plain: records a line as is (widgets describe themselves with it). */
    public void record(String line) { lines.add(line); }

    /** Plain: every recorded draw call, in order. */
    public List<String> recorded() { return List.copyOf(lines); }

    /** Plain: every text drawn (strings and tooltip lines), in order. */
    public List<String> texts() { return List.copyOf(texts); }

    /** Plain: the recorded lines, one per line. */
    @Override public String toString() { return String.join("\n", lines); }

    private String at(int x, int y) { return number(pose.x(x)) + "," + number(pose.y(y)); }

    private String scale() { return pose.scale() == 1 ? "" : " scale " + number(pose.scale()); }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String hex(int value, int digits) {
        String text = Integer.toHexString(value);
        return "0".repeat(Math.max(0, digits - text.length())) + text;
    }
}
