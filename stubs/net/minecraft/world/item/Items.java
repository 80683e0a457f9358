// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

/** The game's items the mod uses. */
public final class Items {
    /** AIR */
    public static final Item f_41852_ = register("air", 64);
    /** STICK */
    public static final Item f_42398_ = register("stick", 64);
    /** PAPER */
    public static final Item f_42516_ = register("paper", 64);

    private static Item register(String name, int stack) {
        Item item = new Item(new Item.Properties().m_41487_(stack));
        Item.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
