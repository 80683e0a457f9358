// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.util;

import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.compat.Curios;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class Utils {
    /** x up to 1.75, then bending toward 2 (never reaching it): 1 / (-16 (x - 1.5)) + 2. */
    public static double softCapFormula(double x) {
        return x <= 1.75 ? x : 1 / (-16 * (x - 1.5)) + 2;
    }

    /** The book in the player's first Curios "spellbook" slot, or null when it is empty. */
    public static ItemStack getPlayerSpellbookStack(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.findCurio(Curios.SPELLBOOK_SLOT, 0))
                .map(SlotResult::stack).filter(stack -> !stack.m_41619_()).orElse(null);
    }

    /** What the cast key packet does: casts the selected spell, with an empty stack and the option's slot. */
    public static boolean serverSideInitiateCast(ServerPlayer player) {
        SpellSelectionManager.SelectionOption option = new SpellSelectionManager(player).getSelection();
        return option != null && cast(player, option);
    }

    /** What the quick-cast key packet does: casts the option at this global index. */
    public static boolean serverSideInitiateQuickCast(ServerPlayer player, int slot) {
        SpellSelectionManager.SelectionOption option = new SpellSelectionManager(player).getSpellSlot(slot);
        return option != null && cast(player, option);
    }

    private static boolean cast(ServerPlayer player, SpellSelectionManager.SelectionOption option) {
        SpellData data = option.spellData;
        if (data.equals(SpellData.EMPTY)) return false;
        AbstractSpell spell = data.getSpell();
        return spell.attemptInitiateCast(ItemStack.f_41583_, spell.getLevelFor(data.getLevel(), player), player.m_9236_(),
                player, option.getCastSource(), true, option.slot);
    }
}
