// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.common;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

/** Where the game posts Forge events (the world and client stand-ins call these). */
public final class ForgeHooks {
    /** @return true if the attack may go on (the event was not canceled) */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource source, float amount) {
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, source, amount));
    }

    /** @return true if the death was canceled */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, source));
    }

    /** The posted event: check isCanceled(), then use getStrength/getRatioX/getRatioZ. */
    public static LivingKnockBackEvent onLivingKnockBack(LivingEntity target, float strength, double ratioX,
                                                         double ratioZ) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(target, strength, ratioX, ratioZ);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** @return true if canceled (the entity is then not added) */
    public static boolean onEntityJoin(Entity entity, Level level) {
        return MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level));
    }

    public static void onEntityLeave(Entity entity, Level level) {
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
    }

    public static void onServerTick(MinecraftServer server, TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(server, phase));
    }

    public static void onClientTick(TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
    }
}
