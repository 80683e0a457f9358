/*
 * Game tests that drive the Iron's inscription table menu with a fake player to check how custom
 * spell entries are removed from a spell book. Each test builds a player and a menu whose book
 * slot holds an initialized iron spell book, inscribes generated spells from CustomSpellScroll
 * stacks, and then presses menu button 0 and then -2 or sets a selection directly. The assertions
 * compare the book's spells, bindings, the saved-spell store and the output slots before and
 * after. The helpers install the menu as the player's open container, and cleanup runs in finally
 * so stored spells are deleted and the fake player is discarded even when an assertion fails.
 */
package com.jalletix.compat.irons;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.server.SpellBookService;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the class-name prefix disabled, every test loads the template named empty from the jalletix
 * namespace given in its annotation.
 */
@PrefixGameTestTemplate(false)
public final class IronsBookRemovalGameTests {
    private IronsBookRemovalGameTests() {
    }

    /**
     * Inscribes custom spells into book slots 0 and 1, adds Magic Missile at slot 2, removes slot
     * 0, and then repeats the removal on the now empty slot to prove its neighbour survives.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 10)
    public static void discardButtonRemovesOnlySelectedEntryAndPreservesSavedSpell(GameTestHelper helper) throws IOException {
        ServerPlayer player = player(helper);
        try {
            InscriptionTableMenu menu = menu(player);
            SpellDefinition first = inscribe(player, menu, "Remove", 0);
            SpellDefinition second = inscribe(player, menu, "Keep", 1);
            // An alias is the position of a spell's id in SpellBookService.ironSlots; it picks the
            // carrier spell and the book binding that the assertions check below.
            int firstAlias = SpellBookService.ironSlots(player).indexOf(first.id());
            int secondAlias = SpellBookService.ironSlots(player).indexOf(second.id());

            ItemStack book = menu.getSpellBookSlot().m_7993_();
            ISpellContainerMutable spells = ISpellContainer.get(book).mutableCopy();
            // Magic Missile goes in at index 2 with level 1 and unlocked, giving an ordinary Iron
            // spell right next to the custom entries.
            spells.addSpellAtIndex(SpellRegistry.MAGIC_MISSILE_SPELL.get(), 1, 2, false);
            ISpellContainer.set(book, spells.toImmutable());
            // The changed stack is put back into the slot so the menu works on the container that
            // was just written.
            menu.getSpellBookSlot().m_5852_(book);
            // The saved spells are captured as JSON text, so the later comparison catches any
            // change to their content or their order.
            List<String> savedBefore = SpellBookService.store(player).list().stream().map(SpellDefinition::toJson).toList();

            menu.m_6366_(player, 0);
            menu.m_6366_(player, -2);
            ItemStack updated = menu.getSpellBookSlot().m_7993_();
            ISpellContainer result = ISpellContainer.get(updated);
            helper.m_246336_(result.getSpellAtIndex(0).equals(SpellData.EMPTY),
                    "Remove from book must discard the selected locked custom spell through the real menu button");
            helper.m_246336_(result.getSpellAtIndex(1).getSpell() == IronsCompat.carrier(secondAlias)
                            && result.getSpellAtIndex(2).getSpell() == SpellRegistry.MAGIC_MISSILE_SPELL.get(),
                    "Removing a custom entry must preserve adjacent custom and ordinary Iron spells");
            helper.m_246336_(BookBindings.boundSpell(updated, player.m_20148_(), firstAlias) == null
                            && BookBindings.matches(updated, player.m_20148_(), secondAlias, second.id()),
                    "Only the discarded entry's book binding must be removed");
            helper.m_246336_(savedBefore.equals(SpellBookService.store(player).list().stream()
                            .map(SpellDefinition::toJson).toList()),
                    "Disposal must leave every saved spell JSON intact");
            helper.m_246336_(menu.getResultSlot().m_7993_().m_41619_()
                    && menu.getScrollSlot().m_7993_().m_41619_()
                    && player.m_150109_().m_7983_(),
                    "Disposal must not generate a scroll or another output");

            // Slot 0 is empty at this point, so selecting and removing it again must leave the
            // custom entry in slot 1 in place.
            menu.m_6366_(player, 0);
            menu.m_6366_(player, -2);
            helper.m_246336_(ISpellContainer.get(menu.getSpellBookSlot().m_7993_()).getSpellAtIndex(1).getSpell()
                            == IronsCompat.carrier(secondAlias),
                    "Repeated removal of an empty slot must not remove its neighbor");
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }

    /**
     * Checks that removal leaves the book's serialized tag unchanged for the selections -1, 1 and
     * 99, and also whenever the scroll input holds a scroll.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 10)
    public static void discardRejectsOrdinaryEntriesAndAnOccupiedScrollInput(GameTestHelper helper) throws IOException {
        ServerPlayer player = player(helper);
        try {
            InscriptionTableMenu menu = menu(player);
            SpellDefinition source = inscribe(player, menu, "Keep input", 0);
            ItemStack book = menu.getSpellBookSlot().m_7993_();
            ISpellContainerMutable spells = ISpellContainer.get(book).mutableCopy();
            // This Magic Missile is locked (the last argument is true), so refusing selection 1
            // shows that an ordinary spell is refused even when it is locked.
            spells.addSpellAtIndex(SpellRegistry.MAGIC_MISSILE_SPELL.get(), 1, 1, true);
            ISpellContainer.set(book, spells.toImmutable());
            menu.getSpellBookSlot().m_5852_(book);
            // The book is saved into a fresh tag as the reference, and each check compares a new
            // save of the slot's current stack against it.
            CompoundTag before = book.m_41739_(new CompoundTag());

            for (int selected : new int[] { -1, 1, 99 }) {
                menu.setSelectedSpell(selected);
                menu.m_6366_(player, -2);
                helper.m_246336_(before.equals(menu.getSpellBookSlot().m_7993_().m_41739_(new CompoundTag())),
                        "Removal must reject missing, out-of-range and ordinary spell selections");
            }

            ItemStack scroll = CustomSpellScroll.create(source);
            menu.getScrollSlot().m_5852_(scroll);
            // Index 3 holds no entry; with a scroll in the input, a remaining scroll count of 1
            // shows that no inscription used it up.
            menu.setSelectedSpell(3);
            menu.m_6366_(player, -2);
            helper.m_246336_(before.equals(menu.getSpellBookSlot().m_7993_().m_41739_(new CompoundTag()))
                            && menu.getScrollSlot().m_7993_().m_41613_() == 1,
                    "Remove must not fall through to inscription when a scroll occupies the input");
            menu.setSelectedSpell(0);
            menu.m_6366_(player, -2);
            helper.m_246336_(before.equals(menu.getSpellBookSlot().m_7993_().m_41739_(new CompoundTag()))
                            && menu.getScrollSlot().m_7993_().m_41613_() == 1,
                    "An occupied scroll input must leave both the selected entry and scroll unchanged");
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 10)
    public static void discardCanClearDeletedEntryWithoutExportingARecycledAlias(GameTestHelper helper) throws IOException {
        ServerPlayer player = player(helper);
        try {
            InscriptionTableMenu menu = menu(player);
            SpellDefinition old = inscribe(player, menu, "Deleted", 0);
            SpellBookService.store(player).delete(old.id());
            SpellDefinition replacement = spell("Replacement");
            SpellBookService.store(player).save(replacement);
            // Alias 9 is bound to a random id that no saved spell has, yet the assertion below
            // still expects the whole bindings key to be gone once slot 0 is cleared.
            BookBindings.bind(menu.getSpellBookSlot().m_7993_(), player.m_20148_(), 9, UUID.randomUUID());

            menu.m_6366_(player, 0);
            menu.m_6366_(player, -2);
            ItemStack book = menu.getSpellBookSlot().m_7993_();
            helper.m_246336_(ISpellContainer.get(book).getActiveSpells().isEmpty(),
                    "A stale locked entry must be removable even after its saved spell is deleted");
            // The jalletix_iron_bindings key must be absent from the tag altogether, not merely
            // left empty.
            helper.m_246336_(!book.m_41784_().m_128441_("jalletix_iron_bindings"),
                    "Removing the final custom entry must release the empty book's owner binding");
            helper.m_246336_(SpellBookService.store(player).find(replacement.id()).isPresent()
                            && menu.getResultSlot().m_7993_().m_41619_(),
                    "Discarding a stale entry must not modify or export the replacement saved spell");
            helper.m_177412_();
        } finally {
            cleanup(player);
        }
    }

    /**
     * Puts a scroll for a new spell into the input, inscribes it at the given book slot, and
     * returns the stored definition found by name rather than the source object; names must be
     * unique per player, and a name that matches nothing throws NoSuchElementException.
     */
    private static SpellDefinition inscribe(ServerPlayer player, InscriptionTableMenu menu, String name, int slot)
            throws IOException {
        SpellDefinition source = spell(name);
        menu.getScrollSlot().m_5852_(CustomSpellScroll.create(source));
        menu.doInscription(slot);
        return SpellBookService.store(player).list().stream()
                .filter(spell -> spell.name().equals(name))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Builds a minimal spell with a random id and a single wait action of 0.1 seconds, and copies
     * the name into a marker variable so each definition's JSON differs.
     */
    private static SpellDefinition spell(String name) {
        JsonObject variables = new JsonObject();
        variables.addProperty("marker", name);
        return new SpellDefinition(UUID.randomUUID(), name, 1, 8, variables,
                List.of(JsonParser.parseString("{\"type\":\"wait\",\"seconds\":0.1}").getAsJsonObject()));
    }

    private static InscriptionTableMenu menu(ServerPlayer player) {
        InscriptionTableMenu menu = new InscriptionTableMenu(1, player.m_150109_(),
                ContainerLevelAccess.f_39287_);
        ItemStack book = new ItemStack(ItemRegistry.IRON_SPELL_BOOK.get());
        ((SpellBook) book.m_41720_()).initializeSpellContainer(book);
        menu.getSpellBookSlot().m_5852_(book);
        // Making this menu the player's open container lets code that looks up the player's
        // current menu find it; cleanup restores the field from f_36095_.
        player.f_36096_ = menu;
        return menu;
    }

    private static ServerPlayer player(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        // A random UUID gives each test its own player and store; the profile name is Remove_
        // followed by the first 8 characters of that UUID.
        return FakePlayerFactory.get(helper.m_177100_(), new GameProfile(id, "Remove_" + id.toString().substring(0, 8)));
    }

    private static void cleanup(ServerPlayer player) {
        SpellBookService.forget(player);
        player.f_36096_ = player.f_36095_;
        // Saved spells are deleted one id at a time; an IOException is rethrown unchecked, and the
        // inner finally still discards the fake player.
        try {
            for (SpellDefinition spell : SpellBookService.store(player).list()) SpellBookService.store(player).delete(spell.id());
        } catch (IOException failure) {
            throw new RuntimeException(failure);
        } finally {
            player.m_146870_();
        }
    }
}
