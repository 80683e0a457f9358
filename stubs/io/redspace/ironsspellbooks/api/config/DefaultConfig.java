// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.config;

import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import net.minecraft.resources.ResourceLocation;

/** A spell's default settings (the stand-in keeps the school and the cooldown). */
public class DefaultConfig {
    public ResourceLocation schoolResource;
    public double cooldownInSeconds;

    public DefaultConfig setSchoolResource(ResourceLocation school) { schoolResource = school; return this; }

    public DefaultConfig setMinRarity(SpellRarity rarity) { return this; }

    public DefaultConfig setMaxLevel(int level) { return this; }

    public DefaultConfig setCooldownSeconds(double seconds) { cooldownInSeconds = seconds; return this; }

    public DefaultConfig setAllowCrafting(boolean allow) { return this; }

    public DefaultConfig build() { return this; }
}
