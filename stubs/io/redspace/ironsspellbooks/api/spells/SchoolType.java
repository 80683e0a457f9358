// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;

/**
 * A school of magic: power comes from its power attribute, resistance from its resistance attribute (both read
 * from the entity; 1 when the entity lacks them).
 */
public class SchoolType {
    private final ResourceLocation id;
    private final Component displayName;
    private final Supplier<Attribute> powerAttribute;
    private final Supplier<Attribute> resistanceAttribute;
    private final ResourceKey<DamageType> damageType;

    /**
     * This stub drops the focus tag, default cast sound, needsLearning and allowLooting arguments,
     * unlike Iron's Spells' SchoolType, which keeps them and returns them from its getters.
     */
    public SchoolType(ResourceLocation id, TagKey<Item> focus, Component displayName, Supplier<Attribute> powerAttribute,
                      Supplier<Attribute> resistanceAttribute, Supplier<SoundEvent> defaultCastSound,
                      ResourceKey<DamageType> damageType, boolean needsLearning, boolean allowLooting) {
        this.id = id; this.displayName = displayName;
        this.powerAttribute = powerAttribute; this.resistanceAttribute = resistanceAttribute;
        this.damageType = damageType;
    }

    public ResourceLocation getId() { return id; }

    public Component getDisplayName() { return displayName; }

    public ResourceKey<DamageType> getDamageType() { return damageType; }

    public double getPowerFor(LivingEntity entity) { return attribute(entity, powerAttribute.get()); }

    public double getResistanceFor(LivingEntity entity) { return attribute(entity, resistanceAttribute.get()); }

    private static double attribute(LivingEntity entity, Attribute attribute) {
        return entity.m_21051_(attribute) == null ? 1.0 : entity.m_21133_(attribute);
    }

    @Override public String toString() { return id.toString(); }
}
