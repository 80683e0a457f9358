// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.level.block;

/** The game's blocks the mod uses. */
public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = new Block("minecraft:air", false);
    /** STONE */
    public static final Block f_50069_ = new Block("minecraft:stone", true);
    /** a stone slab block */
    public static final Block f_50404_ = new SlabBlock("minecraft:smooth_stone_slab");
}
