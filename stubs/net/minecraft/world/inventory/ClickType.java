// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.inventory;

/** Kinds of slot clicks. */
public enum ClickType {
    PICKUP, QUICK_MOVE
}
