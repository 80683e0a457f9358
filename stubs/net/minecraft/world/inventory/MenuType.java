// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.inventory;

/** A kind of container menu. */
public class MenuType<T extends AbstractContainerMenu> {
}
