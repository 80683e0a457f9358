// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** The game-wide (Forge) event bus. */
public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus();
}
