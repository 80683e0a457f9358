/*
 * Finds the book stack behind a cast slot name. The plain spellbook slot maps to the player's
 * spell book, while a name with a trailing _N suffix is split into a Curios slot identifier and an
 * index. Any other name, a negative or unparsable index, or a missing curio gives the empty stack.
 */
package com.jalletix.compat.irons;

import io.redspace.ironsspellbooks.compat.Curios;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

final class CastBookSource {
    private CastBookSource() {}

    static boolean isEquippedBook(String castSlot) {
        return castSlot != null && (castSlot.equals(Curios.SPELLBOOK_SLOT) || castSlot.startsWith(Curios.SPELLBOOK_SLOT + "_"));
    }

    static ItemStack equipped(ServerPlayer player, String castSlot) {
        if (!isEquippedBook(castSlot)) return ItemStack.f_41583_;
        if (castSlot.equals(Curios.SPELLBOOK_SLOT)) {
            ItemStack book = io.redspace.ironsspellbooks.api.util.Utils.getPlayerSpellbookStack(player);
            return book == null ? ItemStack.f_41583_ : book;
        }
        // Splits at the last underscore, so SPELLBOOK_SLOT + "_2" gives identifier SPELLBOOK_SLOT
        // and index 2 even if the slot name itself contains underscores. A suffix that is not a
        // number is caught below and gives the empty stack.
        int separator = castSlot.lastIndexOf('_');
        try {
            int index = Integer.parseInt(castSlot.substring(separator + 1));
            if (index < 0) return ItemStack.f_41583_;
            String identifier = castSlot.substring(0, separator);
            return CuriosApi.getCuriosInventory(player).resolve()
                    .flatMap(inventory -> inventory.findCurio(identifier, index))
                    .map(SlotResult::stack).orElse(ItemStack.f_41583_);
        } catch (NumberFormatException e) {return ItemStack.f_41583_;}
    }
}
