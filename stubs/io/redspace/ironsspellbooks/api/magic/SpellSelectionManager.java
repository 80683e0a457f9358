// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.compat.Curios;
import io.redspace.ironsspellbooks.gui.overlays.SpellSelection;
import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The spells a player can pick from, in order: the equipped spell book (Curios "spellbook" slot), then the main
 * hand and off hand items whose containers have a spell wheel and need no equipping. The selection comes from the
 * player's synced SpellSelection (the first option when it matches none).
 */
public class SpellSelectionManager {
    public static final String MAINHAND = "mainhand";
    public static final String OFFHAND = "offhand";

    private final List<SelectionOption> options = new ArrayList<>();
    private int selectionIndex = -1;

    public SpellSelectionManager(Player player) {
        if (player == null) return;
        ItemStack book = Utils.getPlayerSpellbookStack(player);
        if (book != null) add(book, Curios.SPELLBOOK_SLOT, true);
        add(player.m_21205_(), MAINHAND, false);
        add(player.m_21206_(), OFFHAND, false);
        SpellSelection selection = MagicData.getPlayerMagicData(player).getSyncedData().getSpellSelection();
        for (int i = 0; i < options.size(); i++) {
            SelectionOption option = options.get(i);
            if (option.slot.equals(selection.equipmentSlot) && option.slotIndex == selection.index) selectionIndex = i;
        }
        if (selectionIndex < 0 && !options.isEmpty()) selectionIndex = 0;
    }

    private void add(ItemStack stack, String slot, boolean equipped) {
        ISpellContainer container = ISpellContainer.get(stack);
        if (container == null || (!equipped && (container.mustEquip() || !container.spellWheel()))) return;
        CastSource source = stack.m_41720_() instanceof SpellBook ? CastSource.SPELLBOOK : CastSource.SWORD;
        for (SpellSlot spell : container.getActiveSpells()) {
            options.add(new SelectionOption(spell.spellData(), slot, spell.index(), source));
        }
    }

    public List<SelectionOption> getAllSpells() { return List.copyOf(options); }

    public int getSpellCount() { return options.size(); }

    public int getGlobalSelectionIndex() { return selectionIndex; }

    /** The selected option, or null when there is none. */
    public SelectionOption getSelection() { return selectionIndex < 0 ? null : options.get(selectionIndex); }

    public SpellData getSelectedSpellData() { return selectionIndex < 0 ? SpellData.EMPTY : options.get(selectionIndex).spellData; }

    /** The option at this global index, or null. */
    public SelectionOption getSpellSlot(int index) { return index < 0 || index >= options.size() ? null : options.get(index); }

    /** One castable entry: the spell, the equipment slot holding it and its index there. */
    public static class SelectionOption {
        public final SpellData spellData;
        public final String slot;
        public final int slotIndex;
        private final CastSource castSource;

        public SelectionOption(SpellData spellData, String slot, int slotIndex, CastSource castSource) {
            this.spellData = spellData;
            this.slot = slot;
            this.slotIndex = slotIndex;
            this.castSource = castSource;
        }

        public CastSource getCastSource() { return castSource; }
    }
}
