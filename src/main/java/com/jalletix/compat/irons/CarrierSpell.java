/*
 * Adapts a saved custom spell to the Iron's Spells AbstractSpell API; each instance stands for one
 * numbered slot, negative for the unbound scroll form, and one school. attemptInitiateCast finds
 * the player's saved definition for the slot, checks its school and the book binding, builds a
 * snapshot and cooldown, and stores them as a Prepared in the player's MagicData before calling
 * the base class. checkPreCastConditions, castSpell and onCast read that same Prepared back and
 * re-validate it. Its executed flag stops it from running twice, and castSpell refunds mana when
 * nothing ran.
 */
package com.jalletix.compat.irons;

import com.jalletix.JalleTix;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.server.SpellBookService;
import com.jalletix.spell.SpellMath;
import com.jalletix.spell.SpellRuntime;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.setup.Messages;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class CarrierSpell extends AbstractSpell {
    private final int slot;
    private final ResourceLocation id;
    private final SchoolType school;
    private final DefaultConfig config;

    CarrierSpell(int slot, ResourceLocation id, SchoolType school) {
        this.slot = slot; this.id = id; this.school = school;
        // Fixed to a maximum level of 1, 20 mana with no per-level growth and an instant cast; the
        // one-second config cooldown is replaced by a per-cast value computed below.
        config = new DefaultConfig().setMinRarity(SpellRarity.COMMON).setSchoolResource(school.getId())
                .setMaxLevel(1).setCooldownSeconds(1).setAllowCrafting(false).build();
        baseManaCost = 20; manaCostPerLevel = 0; baseSpellPower = 1; spellPowerPerLevel = 0; castTime = 0;
    }

    public int slot() {return slot;}
    public ResourceLocation getSpellResource() {return id;}
    public DefaultConfig getDefaultConfig() {return config;}
    public SchoolType getSchoolType() {return school;}
    public CastType getCastType() {return CastType.INSTANT;}
    public int getManaCost(int level) {return 20;}
    public int getEffectiveCastTime(int level, LivingEntity caster) {return 0;}
    public boolean allowLooting() {return false;}
    public boolean allowCrafting() {return false;}
    public boolean canBeCraftedBy(net.minecraft.world.entity.player.Player player) {return false;}
    public boolean requiresLearning() {return false;}
    public Optional<SoundEvent> getCastStartSound() {return Optional.empty();}
    public Optional<SoundEvent> getCastFinishSound() {return Optional.empty();}

    /**
     * On the client the slot's cooldown comes from IronsClient; elsewhere DistExecutor returns
     * null and 20 ticks is used.
     */
    public int getSpellCooldown() {
        Integer ticks = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> IronsClient.cooldown(slot));
        return ticks == null ? 20 : ticks;
    }

    /**
     * A server player sees the saved spell's name, or "Empty Custom Spell N" with N counted from
     * 1. A player whose level has f_46443_ set gets IronsClient.name. Anyone else, or a lookup
     * that throws, gets the generic name: slot 0 gives "Custom Spell 1" and a negative slot
     * "Custom Spell Scroll".
     */
    public MutableComponent getDisplayName(Player player) {
        if (player instanceof ServerPlayer server && slot >= 0) {
            try {
                return net.minecraft.network.chat.Component.m_237113_(
                        SpellBookService.ironSpell(server, slot).map(spell -> spell.name()).orElse("Empty Custom Spell " + (slot + 1)));
            } catch (IOException | IllegalArgumentException e) {
                // fall back to the generic slot name
            }
        } else if (player != null && player.m_9236_().f_46443_) return net.minecraft.network.chat.Component.m_237113_(IronsClient.name(slot));
        return net.minecraft.network.chat.Component.m_237113_(slot < 0 ? "Custom Spell Scroll" : "Custom Spell " + (slot + 1));
    }

    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        return List.of(net.minecraft.network.chat.Component.m_237113_("Runs your saved spell actions. Damage uses spell power and school bonuses."));
    }

    @Override public boolean attemptInitiateCast(ItemStack stack, int level, Level world, Player player, CastSource source,
                                                 boolean withManaCost, String castSlot) {
        if (!(player instanceof ServerPlayer server)) return false;
        // Only a bound slot cast from a spell book may proceed; a negative-slot scroll or any
        // other source is refused with a message.
        if (slot < 0 || source != CastSource.SPELLBOOK) {
            IronsCompat.tell(server, "Inscribe a custom scroll into a spell book before casting it."); return false;
        }
        MagicData magic = MagicData.getPlayerMagicData(server); if (magic.isCasting()) return false;
        // An empty stack means the cast came from an equipped book, which is fetched through the
        // named cast slot.
        ItemStack book = stack.m_41619_() ? CastBookSource.equipped(server, castSlot) : stack;
        Prepared prepared;
        try {
            SpellDefinition definition = SpellBookService.ironSpell(server, slot).orElseThrow(() ->
                    new IllegalArgumentException("This learned spell was deleted."));
            // Each check throws IllegalArgumentException with a message for the player. The catch
            // below sends it as "Cannot cast: ..." and returns false before MagicData is changed.
            if (IronsSchools.resolve(definition.school()) != school) throw new IllegalArgumentException(
                    "This spell's school changed. Export its current scroll and inscribe it again.");
            if (!BookBindings.matches(book, server.m_20148_(), slot, definition.id(), this)) throw new IllegalArgumentException(
                    "This book entry belongs to another player or a deleted spell. Inscribe your own scroll.");
            var snapshot = SpellBookService.prepare(server, definition.id());
            snapshot.useDamageProfile(IronsSchoolDamage.prepare(snapshot.context(), this).damageProfile());
            // cdr is 2 minus the soft-capped cooldown reduction, and ticks is ceil(cooldownSeconds
            // * TICKS_PER_SECOND * cdr), kept between 1 and 72000. If the formula gives 1.5 and
            // TICKS_PER_SECOND is 20, a 3-second cooldown becomes ceil(3 * 20 * 0.5) = 30 ticks.
            double cdr = 2 - Utils.softCapFormula(server.m_21133_(AttributeRegistry.COOLDOWN_REDUCTION.get()));
            int ticks = Math.max(1, (int)Math.min(72000.0, Math.ceil(snapshot.spell().cooldownSeconds() * SpellMath.TICKS_PER_SECOND * cdr)));
            // The cast slot is kept only for an equipped book, so castSpell can re-check the book
            // found in that slot.
            prepared = new Prepared(snapshot, ticks, CastBookSource.isEquippedBook(castSlot) ? castSlot : null);
        } catch (IOException | IllegalArgumentException e) {
            IronsCompat.tell(server, "Cannot cast: " + e.getMessage()); return false;
        }
        // The Prepared must be stored before the base call because checkPreCastConditions reads it
        // from MagicData. The finally clears it when the cast did not start, but only while it is
        // still this same object.
        magic.setAdditionalCastData(prepared); boolean initiated = false;
        try {initiated = super.attemptInitiateCast(book, 1, world, server, source, withManaCost, castSlot); return initiated;}
        finally {if (!initiated && magic.getAdditionalCastData() == prepared) magic.resetAdditionalCastData();}
    }

    /**
     * Also requires the stored Prepared to be unexecuted, built for this same caster, and aimed at
     * a target that is still valid.
     */
    public boolean checkPreCastConditions(Level world, int level, LivingEntity caster, MagicData magic) {
        return caster instanceof ServerPlayer player && SpellRuntime.canCast(player) &&
                magic.getAdditionalCastData() instanceof Prepared prepared && !prepared.executed &&
                prepared.snapshot.context().caster() == caster && SpellBookService.preparedTargetValid(player, prepared.snapshot);
    }

    @Override public void castSpell(Level world, int level, ServerPlayer player, CastSource source, boolean withManaCost) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        if (!(magic.getAdditionalCastData() instanceof Prepared prepared) || prepared.executed) return;
        // At cast time this re-checks the casting item's binding, cast permission, the target, any
        // recorded equipped book, and that the slot's saved spell still has the same id and
        // school. Mismatches return silently; only a lookup error is reported.
        if (!BookBindings.matches(magic.getPlayerCastingItem(), player.m_20148_(), slot, prepared.snapshot.spell().id(), this) ||
                !SpellRuntime.canCast(player) || !SpellBookService.preparedTargetValid(player, prepared.snapshot)) return;
        if (prepared.equipmentSlot != null && !BookBindings.matches(CastBookSource.equipped(player, prepared.equipmentSlot),
                player.m_20148_(), slot, prepared.snapshot.spell().id(), this)) return;
        try {
            if (SpellBookService.ironSpell(player, slot).filter(saved -> saved.id().equals(prepared.snapshot.spell().id()) &&
                    IronsSchools.resolve(saved.school()) == school).isEmpty()) return;
        } catch (IOException | IllegalArgumentException e) {IronsCompat.tell(player, "Cannot cast: " + e.getMessage()); return;}
        // Mana is recorded before the base cast. If onCast did not mark the snapshot executed but
        // mana went down, the finally restores it, and sends a SyncManaPacket when f_8906_ is set.
        float paidMana = magic.getMana();
        try {
            if (SpellBookService.preparedTargetValid(player, prepared.snapshot)) super.castSpell(world, 1, player, source, withManaCost);
        } finally {
            if (!prepared.executed && magic.getMana() < paidMana) {
                magic.setMana(paidMana);
                if (player.f_8906_ != null) Messages.sendToPlayer(new io.redspace.ironsspellbooks.network.SyncManaPacket(magic), player);
            }
        }
    }

    public void onCast(Level world, int level, LivingEntity entity, CastSource source, MagicData magic) {
        if (!(entity instanceof ServerPlayer player) || !(magic.getAdditionalCastData() instanceof Prepared prepared) || prepared.executed) return;
        // executed takes the result of executePrepared, so a false result or an exception leaves
        // it unset and lets castSpell refund the mana.
        try {prepared.executed = SpellBookService.executePrepared(player, prepared.snapshot, prepared.cooldownTicks);}
        catch (RuntimeException e) {
            JalleTix.LOGGER.warn("Custom Iron's spell failed to start for {}", player.m_20148_(), e);
            IronsCompat.tell(player, "Spell cancelled: " + e.getMessage());
        }
    }

    /**
     * Per-cast state passed through MagicData from attemptInitiateCast to the later callbacks;
     * executed is the only mutable field and records that the actions were started.
     */
    static final class Prepared implements ICastData {
        final SpellBookService.PreparedCast snapshot; final int cooldownTicks; final String equipmentSlot; boolean executed;
        Prepared(SpellBookService.PreparedCast snapshot, int cooldownTicks, String equipmentSlot) {
            this.snapshot = snapshot; this.cooldownTicks = cooldownTicks; this.equipmentSlot = equipmentSlot;
        }
        public void reset() {}
    }
}
