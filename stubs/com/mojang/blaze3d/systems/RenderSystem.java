// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): plain replacement so the mod can run here.
package com.mojang.blaze3d.systems;

/** Render state switches. Nothing renders here, so they only keep the blend flag. */
public final class RenderSystem {
    private static boolean blend;

    private RenderSystem() {}

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() {}

    /** Plain: whether blending is on. */
    public static boolean blendEnabled() { return blend; }
}
