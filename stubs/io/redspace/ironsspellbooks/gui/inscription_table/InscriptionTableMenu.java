// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.gui.inscription_table;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The inscription table: player inventory (menu slots 0-26 main, 27-35 hotbar), then the spell book slot (36),
 * the scroll slot (37) and the result slot (38). Buttons: id &gt;= 0 selects that book entry, -1 inscribes the
 * scroll into the selected entry. The result slot offers the selected unlocked entry as a scroll; taking it
 * removes the entry from the book.
 */
public class InscriptionTableMenu extends AbstractContainerMenu {
    public static final int SPELLBOOK_SLOT_INDEX = 36, SCROLL_SLOT_INDEX = 37, RESULT_SLOT_INDEX = 38;

    /** Read by the mod's mixin (@Shadow player). */
    private final Player player;
    private int selectedSpellIndex = -1;
    private final Container inputSlots;
    private final Container resultSlots;
    private final Slot spellBookSlot;
    private final Slot scrollSlot;
    private final Slot resultSlot;

    public InscriptionTableMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.player = inventory.f_35978_;
        this.inputSlots = new SimpleContainer(2) {
            @Override public void m_6596_() {
                super.m_6596_();
                InscriptionTableMenu.this.m_6199_(this);
            }
        };
        this.resultSlots = new SimpleContainer(1) {
        };
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) m_38897_(new Slot(inventory, column, 8 + column * 18, 142));
        this.spellBookSlot = m_38897_(new Slot(inputSlots, 0, 17, 21) {
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_41720_() instanceof SpellBook; }

            @Override public int m_6641_() { return 1; }
        });
        // The menu's fourth anonymous class, as in Iron's (mixins target "InscriptionTableMenu$4").
        this.scrollSlot = m_38897_(new Slot(inputSlots, 1, 17, 53) {
            @Override public boolean m_5857_(ItemStack stack) {
                return stack.m_150930_(ItemRegistry.SCROLL.get());
            }
        });
        this.resultSlot = m_38897_(new Slot(resultSlots, 0, 208, 136) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }

            @Override public void m_142406_(Player taker, ItemStack stack) {
                extractSelected();
                super.m_142406_(taker, stack);
            }
        });
    }

    public Slot getSpellBookSlot() { return spellBookSlot; }

    public Slot getScrollSlot() { return scrollSlot; }

    public Slot getResultSlot() { return resultSlot; }

    public int getSelectedSpellIndex() { return selectedSpellIndex; }

    public void setSelectedSpell(int index) {
        selectedSpellIndex = index;
        setupResultSlot();
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        if (container == inputSlots) setupResultSlot();
    }

    /** The result slot shows the selected entry as a scroll when the entry is filled and not locked. */
    private void setupResultSlot() {
        ItemStack result = ItemStack.f_41583_;
        ISpellContainer book = spellBookSlot.m_7993_().m_41720_() instanceof SpellBook ? ISpellContainer.get(spellBookSlot.m_7993_()) : null;
        if (book != null && scrollSlot.m_7993_().m_41619_()) {
            SpellData selected = book.getSpellAtIndex(selectedSpellIndex);
            if (!selected.equals(SpellData.EMPTY) && !selected.isLocked()) {
                result = new ItemStack(ItemRegistry.SCROLL.get());
                ISpellContainer.createScrollContainer(selected.getSpell(), selected.getLevel(), result);
            }
        }
        if (!ItemStack.m_41728_(result, resultSlot.m_7993_())) resultSlots.m_6836_(0, result);
    }

    private void extractSelected() {
        ItemStack book = spellBookSlot.m_7993_();
        ISpellContainer container = ISpellContainer.get(book);
        if (container == null) return;
        ISpellContainerMutable edited = container.mutableCopy();
        if (edited.removeSpellAtIndex(selectedSpellIndex)) {
            ItemStack updated = book.m_41777_();
            ISpellContainer.set(updated, edited.toImmutable());
            spellBookSlot.m_5852_(updated);
        }
        selectedSpellIndex = -1;
        setupResultSlot();
    }

    /** Button ids: -1 inscribes into the selected entry, 0 and up select that entry. */
    @Override
    public boolean m_6366_(Player sender, int id) {
        if (id == -1) {
            if (spellBookSlot.m_6657_() && scrollSlot.m_6657_()) doInscription(selectedSpellIndex);
        } else if (id >= 0) {
            setSelectedSpell(id);
        }
        return true;
    }

    /**
     * Writes the scroll's spell into the book at index (unlocked) and uses up one scroll; nothing happens when the
     * index is taken or the book already holds the spell.
     */
    public void doInscription(int index) {
        ItemStack book = spellBookSlot.m_7993_();
        ItemStack scroll = scrollSlot.m_7993_();
        if (book.m_41720_() instanceof SpellBook && scroll.m_41720_() instanceof Scroll) {
            ISpellContainer bookContainer = ISpellContainer.get(book);
            ISpellContainer scrollContainer = ISpellContainer.get(scroll);
            if (bookContainer != null && scrollContainer != null) {
                SpellData data = scrollContainer.getSpellAtIndex(0);
                ISpellContainerMutable edited = bookContainer.mutableCopy();
                if (!data.equals(SpellData.EMPTY) && edited.addSpellAtIndex(data.getSpell(), data.getLevel(), index, false)) {
                    ItemStack updated = book.m_41777_();
                    ISpellContainer.set(updated, edited.toImmutable());
                    spellBookSlot.m_5852_(updated);
                    scrollSlot.m_6201_(1);
                }
            }
        }
        setupResultSlot();
    }

    /** Shift-click: inventory items go to the book or scroll slot when they fit there; table items go back to the inventory. */
    @Override
    public ItemStack m_7648_(Player who, int index) {
        Slot slot = index >= 0 && index < f_38839_.size() ? f_38839_.get(index) : null;
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < SPELLBOOK_SLOT_INDEX) {
            if (spellBookSlot.m_5857_(stack)) {
                if (!m_38903_(stack, SPELLBOOK_SLOT_INDEX, SPELLBOOK_SLOT_INDEX + 1, false)) return ItemStack.f_41583_;
            } else if (scrollSlot.m_5857_(stack)) {
                if (!m_38903_(stack, SCROLL_SLOT_INDEX, SCROLL_SLOT_INDEX + 1, false)) return ItemStack.f_41583_;
            } else {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 0, SPELLBOOK_SLOT_INDEX, true)) {
            return ItemStack.f_41583_;
        }
        if (index == RESULT_SLOT_INDEX) slot.m_142406_(who, original);
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }
}
