// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.setup.Messages;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server side magic upkeep, on the END of every server tick for the players of every level: casts whose cast time
 * is over are cast and completed, cooldowns count down, and every 10 ticks mana regenerates by
 * max_mana x mana_regen / 100 (up to max_mana).
 */
public final class MagicManager {
    public static final int MANA_REGEN_TICKS = 10;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        MinecraftServer server = event.getServer();
        boolean regen = server.m_129921_() % MANA_REGEN_TICKS == 0;
        for (ServerLevel level : server.m_129785_()) {
            for (Object player : List.copyOf(level.m_6907_())) {
                if (player instanceof ServerPlayer serverPlayer) tick(serverPlayer, regen);
            }
        }
    }

    /** One tick of one player's magic. */
    public static void tick(ServerPlayer player, boolean regenMana) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        if (magic.isCasting()) {
            AbstractSpell spell = SpellRegistry.getSpell(magic.getCastingSpellId());
            int level = magic.getCastingSpellLevel();
            CastSource source = magic.getCastSource();
            magic.handleCastDuration();
            if (spell == SpellRegistry.none()) {
                magic.resetCastingState();
            } else if (magic.getCastDurationRemaining() <= 0) {
                spell.castSpell(player.m_9236_(), level, player, source, true);
                spell.onServerCastComplete(player.m_9236_(), level, player, magic, false);
            }
        }
        magic.getPlayerCooldowns().tick(1);
        if (regenMana && player.m_21051_(AttributeRegistry.MAX_MANA.get()) != null) {
            float max = (float) player.m_21133_(AttributeRegistry.MAX_MANA.get());
            float regen = (float) (max * player.m_21133_(AttributeRegistry.MANA_REGEN.get()) * 0.01);
            if (magic.getMana() < max && regen > 0) {
                magic.setMana(Math.min(max, magic.getMana() + regen));
                Messages.sendToPlayer(new SyncManaPacket(magic), player);
            }
        }
    }

    /**
     * Puts the spell on cooldown for this player: spell cooldown x (2 - softCap(cooldown reduction)), through
     * SpellCooldownAddedEvent.Pre (canceling it adds none).
     */
    public static void addCooldown(ServerPlayer player, AbstractSpell spell, CastSource source) {
        double reduction = player.m_21051_(AttributeRegistry.COOLDOWN_REDUCTION.get()) == null ? 1.0
                : player.m_21133_(AttributeRegistry.COOLDOWN_REDUCTION.get());
        int effective = (int) (spell.getSpellCooldown() * (2 - Utils.softCapFormula(reduction)));
        SpellCooldownAddedEvent.Pre pre = new SpellCooldownAddedEvent.Pre(spell, player, effective);
        if (MinecraftForge.EVENT_BUS.post(pre)) return;
        MagicData.getPlayerMagicData(player).getPlayerCooldowns().addCooldown(spell, pre.getEffectiveCooldown());
    }
}
