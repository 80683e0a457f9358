// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An MDX unit entity; the mod only tells it apart from effects (it never spawns one). */
public class AnimatedMdxEntity extends Entity {
    public AnimatedMdxEntity(EntityType<? extends AnimatedMdxEntity> type, Level level) {
        super(type, level);
    }
}
