// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The effect entity MdxEffect.animated builds: an animated MDX model in the level. */
public class AnimatedMdxProjectile extends StationaryMdxProjectile {
    public AnimatedMdxProjectile(EntityType<? extends AnimatedMdxProjectile> type, Level level) {
        super(type, level);
    }
}
