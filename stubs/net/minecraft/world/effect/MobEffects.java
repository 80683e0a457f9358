// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.effect;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** The game's effects the mod uses. */
public final class MobEffects {
    /** MOVEMENT_SLOWDOWN (Slowness): -15% speed per level */
    public static final MobEffect f_19597_ = new MobEffect("effect.minecraft.slowness", Attributes.f_22279_,
            "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
}
