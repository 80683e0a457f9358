// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.renderer;

/** A rectangle in GUI pixels. */
public class Rect2i {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** getX */
    public int m_110085_() { return x; }
    /** getY */
    public int m_110086_() { return y; }
    /** getWidth */
    public int m_110090_() { return width; }
    /** getHeight */
    public int m_110091_() { return height; }
}
