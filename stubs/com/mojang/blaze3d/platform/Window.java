// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): plain replacement so the mod can run here.
package com.mojang.blaze3d.platform;

/** The game window: only its size and GUI scale. No native window exists. */
public final class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    /** getWindow: the native handle; there is none, so 1. */
    public long m_85439_() { return 1L; }

    /** getGuiScaledWidth */
    public int m_85445_() { return (width + guiScale - 1) / guiScale; }

    /** getGuiScaledHeight */
    public int m_85446_() { return (height + guiScale - 1) / guiScale; }

    /** Plain: window size in pixels and the GUI scale. */
    public void resize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }
}
