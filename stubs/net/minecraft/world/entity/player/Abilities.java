// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity.player;

/** What a player may do (set from the game mode). */
public class Abilities {
    /** invulnerable */
    public boolean f_35934_;
}
