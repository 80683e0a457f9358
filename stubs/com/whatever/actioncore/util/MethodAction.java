// Stand-in for actioncore (com.whatever.actioncore): plain replacement so the mod can run here.
package com.whatever.actioncore.util;

import net.minecraft.world.entity.LivingEntity;

/** An action run for an entity; ActionCoreTickEventMethods.execute hands it the caster. */
public interface MethodAction {
    void executeAction(LivingEntity caster);
}
