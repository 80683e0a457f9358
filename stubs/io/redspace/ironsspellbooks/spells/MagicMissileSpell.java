// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.damage.DamageSources;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import java.util.Comparator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An ordinary evocation spell. The stand-in has no projectile: the missile hits the nearest living entity within
 * 1.5 blocks of the caster's line of sight (up to 32 blocks) for its spell power in damage.
 */
public final class MagicMissileSpell extends AbstractSpell {
    private static final ResourceLocation ID = new ResourceLocation("irons_spellbooks", "magic_missile");
    private final DefaultConfig config = new DefaultConfig().setMinRarity(SpellRarity.COMMON)
            .setSchoolResource(new ResourceLocation("irons_spellbooks", "evocation")).setMaxLevel(10).setCooldownSeconds(0.75).build();

    public MagicMissileSpell() {
        baseManaCost = 15; manaCostPerLevel = 5; baseSpellPower = 6; spellPowerPerLevel = 1; castTime = 0;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }

    @Override public DefaultConfig getDefaultConfig() { return config; }

    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData magicData) {
        Vec3 start = entity.m_146892_();
        Vec3 look = entity.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(32));
        level.m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(1.5), target -> target != entity && target.m_6084_()
                        && distanceToLine(target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0), start, look) < 1.5
                        && target.m_20182_().m_82546_(start).m_82526_(look) > 0)
                .stream().min(Comparator.comparingDouble(target -> target.m_20280_(entity)))
                .ifPresent(target -> DamageSources.applyDamage(target, getSpellPower(spellLevel, entity),
                        new SpellDamageSource(entity, entity, null, this)));
    }

    private static double distanceToLine(Vec3 point, Vec3 start, Vec3 direction) {
        Vec3 offset = point.m_82546_(start);
        return offset.m_82546_(direction.m_82490_(offset.m_82526_(direction))).m_82553_();
    }
}
