/*
 * Server-side handling of two inscription-table actions on Iron's spell books that hold
 * custom-spell carrier entries. discard removes the selected carrier entry and drops the book's
 * binding for that carrier slot once no other entry uses it. handle inscribes an exported custom
 * scroll into a chosen book slot. It first clears stale carrier entries whose bound spell was
 * deleted, moved or changed school, then picks an alias slot in the player's saved-slot list,
 * imports the spell and binds the alias to the imported spell id. Both methods write an edited
 * container onto a book stack, put it back into the spell book slot and report to the player
 * through IronsCompat.tell.
 */
package com.jalletix.compat.irons;

import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.server.SpellBookService;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.item.SpellBook;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ScrollInscription {
	private ScrollInscription() {}

	/**
	 * Returns false, changing nothing, for a non-server player, a player whose open menu is not
	 * this one, a non-SpellBook item, an out-of-range slot, or an entry that is not a carrier with
	 * a non-negative slot.
	 */
	public static boolean discard(InscriptionTableMenu menu, Player entity, int selectedSlot) {
		if (!(entity instanceof ServerPlayer player) || player.f_36096_ != menu) return false;
		// The chat message makes the scroll input's state a precondition, and the screen's Discard
		// button applies the same check.
		if (!menu.getScrollSlot().m_7993_().m_41619_()) {
			IronsCompat.tell(player, "Empty the scroll input before removing a spell from the book.");
			return false;
		}
		ItemStack book = menu.getSpellBookSlot().m_7993_();
		if (!(book.m_41720_() instanceof SpellBook)) return false;
		ISpellContainer container = ISpellContainer.get(book);
		if (container == null || selectedSlot < 0 || selectedSlot >= container.getMaxSpellCount()) return false;
		if (!(container.getSpellAtIndex(selectedSlot).getSpell() instanceof CarrierSpell carrier) || carrier.slot() < 0) return false;
		var remaining = container.mutableCopy();
		if (!remaining.removeSpellAtIndex(selectedSlot)) return false;
		ItemStack result = book.m_41777_();
		ISpellContainer.set(result, remaining.toImmutable());
		// The binding is dropped only when no remaining active carrier shares the slot. If a book
		// held two entries for slot 3, removing one keeps the binding for the other.
		if (remaining.getActiveSpells().stream().noneMatch(entry -> entry.getSpell() instanceof CarrierSpell other && other.slot() == carrier.slot())) {
			BookBindings.remove(result, carrier.slot());
		}
		menu.getSpellBookSlot().m_5852_(result);
		// The removed index no longer refers to a valid selection, so the selection is reset to
		// -1.
		menu.setSelectedSpell(-1);
		menu.getSpellBookSlot().m_6654_();
		menu.m_38946_();
		IronsCompat.tell(player, "Removed the spell from this book. The saved spell is unchanged.");
		return true;
	}

	/**
	 * Returns false only when the scroll is neither a CustomSpellScroll nor carries a CarrierSpell
	 * at index 0, which lets the table's own inscription run. Every other case returns true,
	 * including client calls and failures, so the default inscription is cancelled.
	 */
	public static boolean handle(InscriptionTableMenu menu, Player entity, int selectedSlot) {
		ItemStack scroll = menu.getScrollSlot().m_7993_();
		boolean custom = scroll.m_41720_() instanceof CustomSpellScroll;
		ISpellContainer scrollContainer = ISpellContainer.get(scroll);
		// A bare carrier scroll is still claimed, so the default logic never inscribes it; it is
		// then rejected with a message.
		boolean bareCarrier = scrollContainer != null && scrollContainer.getSpellAtIndex(0).getSpell() instanceof CarrierSpell;
		if (!custom && !bareCarrier) return false;
		if (!(entity instanceof ServerPlayer player)) return true;
		try {
			if (!custom) throw new IllegalArgumentException("Use an exported custom scroll; this scroll has no spell snapshot.");
			ItemStack book = menu.getSpellBookSlot().m_7993_();
			if (!(book.m_41720_() instanceof SpellBook)) throw new IllegalArgumentException("Place an Iron's spell book in the table.");
			if (!BookBindings.belongsTo(book, player.m_20148_())) throw new IllegalArgumentException("This book's custom spells belong to another player. Use your own book.");
			ISpellContainer container = ISpellContainer.get(book);
			if (container == null) throw new IllegalArgumentException("This book has no initialized spell container.");
			if (selectedSlot < 0 || selectedSlot >= container.getMaxSpellCount()) throw new IllegalArgumentException("Select an empty spell-book slot.");
			SpellDefinition snapshot = CustomSpellScroll.read(scroll);
			List<SpellDefinition> saved = SpellBookService.store(player).list();
			List<UUID> slots = SpellBookService.ironSlots(player);
			ISpellContainerMutable inserted = container.mutableCopy();
			// The loop reads the original container and removes from the copy, so old.index()
			// keeps pointing at the right entries while removals happen.
			for (SpellSlot old : container.getActiveSpells()) {
				if (!(old.getSpell() instanceof CarrierSpell carrier) || carrier.slot() < 0) continue;
				UUID bound = BookBindings.boundSpell(book, player.m_20148_(), carrier.slot());
				SpellDefinition current = saved.stream().filter(spell -> spell.id().equals(bound)).findFirst().orElse(null);
				// An entry is stale when it has a binding and that spell is no longer in the
				// carrier's slot in the player's slot list, no longer saved, or now resolves to a
				// school other than the carrier's.
				if (bound != null && (!bound.equals(slots.get(carrier.slot())) || current == null || IronsSchools.resolve(current.school()) != carrier.getSchoolType())) {
					inserted.removeSpellAtIndex(old.index());
				}
			}
			// The check runs after stale removals, so a slot freed that way counts as empty.
			if (!inserted.getSpellAtIndex(selectedSlot).equals(SpellData.EMPTY)) throw new IllegalArgumentException("Select an empty slot or a custom entry whose spell was deleted or changed school.");
			SpellDefinition existing = saved.stream().filter(spell -> PlayerSpellStore.sameContent(spell, snapshot)).findFirst().orElse(null);
			// Identical saved content reuses its slot; otherwise the first null slot is taken.
			// With slots [a, null, b], a new spell gets alias 1 and a copy of b gets alias 2.
			int alias = existing == null ? slots.indexOf(null) : slots.indexOf(existing.id());
			if (alias < 0) throw new IllegalArgumentException("All 10 saved spell slots are occupied. Delete a spell first.");
			if (!inserted.addSpellAtIndex(IronsCompat.carrier(alias, snapshot.school()), 1, selectedSlot, true)) {
				throw new IllegalArgumentException("This spell slot is already present in that book. Choose another book.");
			}
			// The import happens only after every check has passed, so a rejected inscription
			// leaves the player's store unchanged.
			SpellDefinition learned = SpellBookService.importSpell(player, snapshot);
			ItemStack result = book.m_41777_();
			ISpellContainer.set(result, inserted.toImmutable());
			// The alias is the carrier slot; the spell ID records which custom definition it stands for.
			BookBindings.bind(result, player.m_20148_(), alias, learned.id());
			menu.getSpellBookSlot().m_5852_(result);
			// Takes one scroll from the input slot for each successful inscription.
			menu.getScrollSlot().m_6201_(1);
			menu.getSpellBookSlot().m_6654_();
			menu.getScrollSlot().m_6654_();
			menu.m_38946_();
			IronsCompat.tell(player, "Inscribed " + learned.name() + ". Equip the book in its spellbook slot to cast it.");
		} catch (IOException | IllegalArgumentException exception) {
			IronsCompat.tell(player, "Cannot inscribe: " + exception.getMessage());
		}
		return true;
	}
}
