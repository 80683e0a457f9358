// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): plain replacement so the mod can run here.
package com.mojang.blaze3d.systems;

/** Render state switches. Nothing renders here, so they do nothing. */
public final class RenderSystem {
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
}
