// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.eventbus.api;

/** Listener order: NORMAL runs before LOWEST. */
public enum EventPriority {
    NORMAL, LOWEST
}
