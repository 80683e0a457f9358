// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Damage type tags the mod and the stand-ins use. */
public final class DamageTypeTags {
    /** BYPASSES_COOLDOWN: such damage ignores the hurt cooldown */
    public static final TagKey<DamageType> f_273918_ = create("bypasses_cooldown");
    /** Plain: bypasses_invulnerability. */
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    /** Plain: no_knockback. */
    public static final TagKey<DamageType> NO_KNOCKBACK = create("no_knockback");

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
