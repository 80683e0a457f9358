// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.setup.Messages;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A spell and its cast flow on the server:
 * attemptInitiateCast (not casting yet -> mana and cooldown check -> checkPreCastConditions -> MagicData.initiateCast)
 * -> the server tick (MagicManager) casts when the cast time is over: castSpell (mana paid, onCast, cooldown through
 * SpellCooldownAddedEvent.Pre) -> onServerCastComplete (casting state reset).
 */
public abstract class AbstractSpell {
    protected int baseManaCost;
    protected int manaCostPerLevel;
    protected int baseSpellPower;
    protected int spellPowerPerLevel;
    /** Cast time in ticks. */
    protected int castTime;

    public abstract ResourceLocation getSpellResource();

    public abstract DefaultConfig getDefaultConfig();

    public String getSpellId() { return getSpellResource().toString(); }

    public String getSpellName() { return getSpellResource().m_135815_(); }

    public SchoolType getSchoolType() {
        ResourceLocation school = getDefaultConfig().schoolResource;
        return school == null ? null : SchoolRegistry.getSchool(school);
    }

    public int getManaCost(int level) { return baseManaCost + manaCostPerLevel * (level - 1); }

    /** Base cooldown in ticks, from the config's seconds. */
    public int getSpellCooldown() { return (int) Math.round(getDefaultConfig().cooldownInSeconds * 20); }

    public int getEffectiveCastTime(int level, LivingEntity caster) { return castTime; }

    public int getLevelFor(int level, LivingEntity caster) { return level; }

    /** (base + per level) x the caster's SPELL_POWER x the school's power for the caster. */
    public float getSpellPower(int level, Entity sourceEntity) {
        double power = baseSpellPower + spellPowerPerLevel * (level - 1);
        if (sourceEntity instanceof LivingEntity living) {
            if (living.m_21051_(AttributeRegistry.SPELL_POWER.get()) != null) power *= living.m_21133_(AttributeRegistry.SPELL_POWER.get());
            SchoolType school = getSchoolType();
            if (school != null) power *= school.getPowerFor(living);
        }
        return (float) power;
    }

    /** textures/gui/spell_icons/<name>.png of the spell's namespace. */
    public ResourceLocation getSpellIconResource() {
        return new ResourceLocation(getSpellResource().m_135827_(), "textures/gui/spell_icons/" + getSpellName() + ".png");
    }

    /** Extra per-spell checks before a cast starts. */
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData magicData) { return true; }

    /** Null when the caster may cast this spell from this source, otherwise the refusal message. */
    protected Component castRefusal(int spellLevel, CastSource source, MagicData magicData, Player player) {
        if (source.respectsCooldown() && magicData.getPlayerCooldowns().isOnCooldown(this)) {
            return Component.m_237113_(getSpellName() + " is on cooldown");
        }
        if (source.consumesMana() && magicData.getMana() < getManaCost(spellLevel)) {
            return Component.m_237113_("Not enough mana to cast " + getSpellName());
        }
        return null;
    }

    /**
     * Starts a cast on the server. Returns false on the client, while another cast runs, without enough mana, on
     * cooldown, or when checkPreCastConditions refuses; the refusal reaches the player's action bar.
     */
    public boolean attemptInitiateCast(ItemStack stack, int spellLevel, Level level, Player player, CastSource castSource,
                                       boolean triggerCooldown, String castingEquipmentSlot) {
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) return false;
        MagicData magicData = MagicData.getPlayerMagicData(serverPlayer);
        if (magicData.isCasting()) return false;
        Component refusal = castRefusal(spellLevel, castSource, magicData, serverPlayer);
        if (refusal != null) {
            serverPlayer.m_5661_(refusal, true);
            return false;
        }
        if (!checkPreCastConditions(level, spellLevel, serverPlayer, magicData)) return false;
        int castTime = getEffectiveCastTime(spellLevel, serverPlayer);
        magicData.initiateCast(this, getLevelFor(spellLevel, serverPlayer), castTime, castSource, castingEquipmentSlot);
        magicData.setPlayerCastingItem(stack);
        onServerPreCast(level, spellLevel, serverPlayer, magicData);
        return true;
    }

    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, MagicData magicData) {}

    /** Pays the mana (synced to the client), runs onCast, then adds the cooldown when triggerCooldown. */
    public void castSpell(Level level, int spellLevel, ServerPlayer serverPlayer, CastSource castSource, boolean triggerCooldown) {
        MagicData magicData = MagicData.getPlayerMagicData(serverPlayer);
        if (castSource.consumesMana()) {
            magicData.setMana(Math.max(magicData.getMana() - getManaCost(spellLevel), 0));
            Messages.sendToPlayer(new SyncManaPacket(magicData), serverPlayer);
        }
        onCast(level, spellLevel, serverPlayer, castSource, magicData);
        if (triggerCooldown) MagicManager.addCooldown(serverPlayer, this, castSource);
    }

    /** The spell's effect. */
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData magicData) {}

    /** Ends the cast: the casting state is reset. */
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData magicData, boolean cancelled) {
        magicData.resetCastingState();
    }

    @Override public String toString() { return getSpellId(); }
}
