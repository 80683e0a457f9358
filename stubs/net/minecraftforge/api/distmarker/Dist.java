// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.api.distmarker;

/** Physical side the game runs as. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
