// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** A living entity is dying; canceling keeps it alive. */
@Cancelable
public class LivingDeathEvent extends LivingEvent {

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
    }
}
