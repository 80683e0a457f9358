// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Builds damage sources of the registered types. */
public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) {
        this.types = access.m_175515_(Registries.f_268580_);
    }

    /** Plain: a source of a type caused by an entity. */
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(types.m_246971_(key), entity);
    }

    /** playerAttack */
    public DamageSource m_269075_(Player player) {
        return source(DamageTypes.f_268464_, player);
    }

    /** Plain: mobAttack. */
    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.f_268566_, mob);
    }

    /** generic */
    public DamageSource m_269264_() {
        return new DamageSource(types.m_246971_(DamageTypes.GENERIC));
    }
}
