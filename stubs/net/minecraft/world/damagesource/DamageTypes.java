// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the game's damage types that the mod and stand-ins use. */
public final class DamageTypes {
    /** PLAYER_ATTACK (a melee type) */
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack");
    /** MOB_ATTACK (a melee type) */
    public static final ResourceKey<DamageType> f_268566_ = key("mob_attack");
    /** MOB_ATTACK_NO_AGGRO (a melee type) */
    public static final ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    /** Plain: GENERIC. */
    public static final ResourceKey<DamageType> GENERIC = key("generic");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
