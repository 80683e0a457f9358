// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.resources.ResourceLocation;

/** The empty spell (irons_spellbooks:none) that SpellData.EMPTY holds. */
public final class NoneSpell extends AbstractSpell {
    public static final NoneSpell INSTANCE = new NoneSpell();
    private static final ResourceLocation ID = new ResourceLocation("irons_spellbooks", "none");
    private final DefaultConfig config = new DefaultConfig();

    private NoneSpell() {}

    @Override public ResourceLocation getSpellResource() { return ID; }

    @Override public DefaultConfig getDefaultConfig() { return config; }
}
