// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.effect;

import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A status effect; may change one attribute while active. */
public class MobEffect {
    private final String descriptionId;
    private final Attribute attribute;
    private final UUID modifierId;
    private final double amountPerLevel;
    private final AttributeModifier.Operation operation;

    /**
     * Takes one attribute and one modifier, unlike Minecraft's MobEffect, which is built from a
     * category and a colour and may carry any number of modifiers added afterwards.
     */
    public MobEffect(String descriptionId, Attribute attribute, String modifierId, double amountPerLevel,
            AttributeModifier.Operation operation) {
        this.descriptionId = descriptionId;
        this.attribute = attribute;
        this.modifierId = modifierId == null ? null : UUID.fromString(modifierId);
        this.amountPerLevel = amountPerLevel;
        this.operation = operation;
    }

    /** getDescriptionId */
    public String m_19481_() {
        return descriptionId;
    }

    /** addAttributeModifiers */
    public void m_6385_(LivingEntity entity, int amplifier) {
        if (attribute == null) return;
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) return;
        instance.m_22120_(modifierId);
        instance.m_22118_(new AttributeModifier(modifierId, descriptionId + " " + amplifier, amountPerLevel * (amplifier + 1), operation));
    }

    /** removeAttributeModifiers */
    public void m_6386_(LivingEntity entity, int amplifier) {
        if (attribute == null) return;
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) instance.m_22120_(modifierId);
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
