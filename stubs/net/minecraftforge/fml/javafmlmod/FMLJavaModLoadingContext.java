// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

/** Gives the mod being constructed its mod event bus. */
public final class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private static IEventBus bus;

    private FMLJavaModLoadingContext() {
    }

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        if (bus == null) {
            throw new IllegalStateException("No mod is being loaded: the host sets the mod bus first");
        }
        return bus;
    }

    /** Host: the bus of the mod about to be constructed. */
    public static void setBus(IEventBus modBus) {
        bus = modBus;
    }
}
