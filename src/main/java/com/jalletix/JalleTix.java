/*
 * Forge mod entry point whose constructor registers the mod's sounds on the mod event bus and sets
 * up its network channel. It installs the Iron's Spellbooks integration only when that mod is
 * loaded, and subscribes the StunEvents and SpellDamage handlers to the Forge event bus.
 */
package com.jalletix;

import com.mojang.logging.LogUtils;
import com.jalletix.compat.irons.IronsCompat;
import com.jalletix.network.SpellNetwork;
import com.jalletix.sound.SpellSounds;
import com.jalletix.spell.SpellDamage;
import com.jalletix.spell.StunEvents;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(JalleTix.MOD_ID)
public final class JalleTix {
    public static final String MOD_ID = "jalletix";
    public static final Logger LOGGER = LogUtils.getLogger();

    public JalleTix() {
        SpellSounds.register(FMLJavaModLoadingContext.get().getModEventBus());
        SpellNetwork.register();
        if (ModList.get().isLoaded("irons_spellbooks")) {
            IronsCompat.install(FMLJavaModLoadingContext.get().getModEventBus());
        }
        // Registering a class rather than an instance subscribes only its static event methods.
        MinecraftForge.EVENT_BUS.register(StunEvents.class);
        MinecraftForge.EVENT_BUS.register(SpellDamage.class);
    }
}
