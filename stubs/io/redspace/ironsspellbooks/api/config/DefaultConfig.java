// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.config;

import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import net.minecraft.resources.ResourceLocation;

/** A spell's default settings, built with the fluent setters and frozen by build(). */
public class DefaultConfig {
    public ResourceLocation schoolResource;
    public SpellRarity minRarity = SpellRarity.COMMON;
    public int maxLevel = 1;
    public boolean enabled = true;
    public double cooldownInSeconds;
    public boolean allowCrafting = true;
    private boolean built;

    public DefaultConfig setSchoolResource(ResourceLocation school) { check(); schoolResource = school; return this; }

    public DefaultConfig setMinRarity(SpellRarity rarity) { check(); minRarity = rarity; return this; }

    public DefaultConfig setMaxLevel(int level) { check(); maxLevel = level; return this; }

    public DefaultConfig setDeprecated(boolean deprecated) { check(); enabled = !deprecated; return this; }

    public DefaultConfig setCooldownSeconds(double seconds) { check(); cooldownInSeconds = seconds; return this; }

    public DefaultConfig setAllowCrafting(boolean allow) { check(); allowCrafting = allow; return this; }

    public DefaultConfig build() { built = true; return this; }

    private void check() {
        if (built) throw new IllegalStateException("DefaultConfig is already built");
    }
}
