// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.resources.ResourceLocation;

/** An ordinary evocation spell of Iron's own (the stand-in's missile has no effect). */
public final class MagicMissileSpell extends AbstractSpell {
    private static final ResourceLocation ID = new ResourceLocation("irons_spellbooks", "magic_missile");
    private final DefaultConfig config = new DefaultConfig().setSchoolResource(new ResourceLocation("irons_spellbooks", "evocation"));

    @Override public ResourceLocation getSpellResource() { return ID; }

    @Override public DefaultConfig getDefaultConfig() { return config; }
}
