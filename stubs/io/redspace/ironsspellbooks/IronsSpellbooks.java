// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.compat.Curios;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import io.redspace.ironsspellbooks.setup.ClientSetup;
import io.redspace.ironsspellbooks.setup.Messages;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Iron's Spells 'n Spellbooks: registers its attributes, schools (before spells), spells and items on its mod bus,
 * its network channel, the Curios "spellbook" slot, the server magic tick on the Forge bus and, on the client, its
 * overlays.
 */
@Mod(IronsSpellbooks.MODID)
public class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";

    public IronsSpellbooks() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        AttributeRegistry.register(modBus);
        SchoolRegistry.register(modBus);
        SpellRegistry.register(modBus);
        ItemRegistry.register(modBus);
        Messages.register();
        CuriosApi.registerSlotType(Curios.SPELLBOOK_SLOT, 1);
        MinecraftForge.EVENT_BUS.register(MagicManager.class);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientSetup::register);
    }
}
