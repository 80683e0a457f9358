/*
 * Game tests for the bridge between saved custom spells and Iron's spellbooks, inscription table
 * and cast lifecycle, run against real menus, fake players, item stacks and player magic data.
 * Each test builds fresh fixtures with player(), book() and menu(), and acts through the same
 * calls the game makes: slot clicks, quick moves, doInscription, attemptInitiateCast via start(),
 * then castSpell and onServerCastComplete, in that order. Results are read back from item NBT, the
 * player's saved spell store, the alias list from ironSlots, mana, and both cooldown views. Every
 * test ends in cleanup(), either directly in a finally block or from the last step scheduled
 * through after().
 */
package com.jalletix.compat.irons;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.server.SpellBookService;
import com.jalletix.spell.SpellRuntime;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.CooldownInstance;
import io.redspace.ironsspellbooks.compat.Curios;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Template names are used without a class-name prefix, so "empty" is looked up directly in the
 * jalletix namespace.
 */
@PrefixGameTestTemplate(false)
public final class IronsIntegrationGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private IronsIntegrationGameTests() {
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeScrollInputAcceptsExportedScrollThroughActualPickupClick(GameTestHelper helper) throws IOException {
        // One fake learner is shared by the control run and the custom run; the finally block
        // removes its saved spells and entity even when a check fails part way.
        ServerPlayer learner = player(helper);
        try {
            // The ordinary scroll holds magic missile at level 1 and is the control case, so a
            // later failure in the custom case can be told apart from a menu that rejects all
            // scrolls.
            ItemStack ordinary = new ItemStack(ItemRegistry.SCROLL.get());
            ISpellContainer.createScrollContainer(SpellRegistry.MAGIC_MISSILE_SPELL.get(), 1, ordinary);
            // The control menu gets its own freshly initialised book, and the custom run below
            // opens a second menu, so the book NBT compared there is not changed by the control
            // inscription.
            InscriptionTableMenu control = menu(learner, book(), ItemStack.f_41583_);
            ItemStack paper = new ItemStack(Items.f_42516_);
            // Paper goes first: it is offered to the scroll input's placement rule and then
            // clicked in, so both the rule and the click handler are exercised on an item that
            // must stay out.
            helper.m_277053_(control.getScrollSlot().m_5857_(paper), "Ordinary paper must remain invalid in the scroll input");
            control.m_142503_(paper);
            // The slot index is looked up in the menu's own slot list rather than hard-coded, so
            // the click hits the scroll input wherever the menu places it; button 0 with PICKUP is
            // a plain left click.
            control.m_150399_(control.f_38839_.indexOf(control.getScrollSlot()), 0, ClickType.PICKUP, learner);
            helper.m_246336_(control.getScrollSlot().m_7993_().m_41619_() && control.m_142621_().m_150930_(Items.f_42516_), "A real pickup click must reject ordinary paper without consuming or placing it");
            // The placement result is taken before the click and kept for the failure message of
            // the custom case below, which reports both answers side by side.
            boolean ordinaryAllowed = control.getScrollSlot().m_5857_(ordinary);
            control.m_142503_(ordinary);
            control.m_150399_(control.f_38839_.indexOf(control.getScrollSlot()), 0, ClickType.PICKUP, learner);
            helper.m_246336_(ordinaryAllowed && control.getScrollSlot().m_7993_().m_150930_(ItemRegistry.SCROLL.get()) && control.m_142621_().m_41619_(),
                    "The ordinary Iron scroll control must enter the actual input slot by a normal pickup click");
            // Book index 2 is chosen so the entry read back is the selected slot, and the menu's
            // button handler is then called with -1 to run the inscription.
            control.setSelectedSpell(2);
            control.m_6366_(learner, -1);
            // Reading index 2 after the button call shows where the ordinary scroll landed;
            // together with the empty saved-spell list this proves the native path did not take
            // the custom route.
            SpellData vanillaEntry = ISpellContainer.get(control.getSpellBookSlot().m_7993_()).getSpellAtIndex(2);
            helper.m_246336_(control.getScrollSlot().m_7993_().m_41619_()
                    && vanillaEntry.getSpell() == SpellRegistry.MAGIC_MISSILE_SPELL.get()
                    && !vanillaEntry.isLocked()
                    && SpellBookService.store(learner).list().isEmpty(),
                    "Ordinary Iron scrolls must still inscribe normally without creating a custom saved spell or locked entry");

            // A 7-damage spell with a zero-second wait is enough for a valid payload; its JSON is
            // compared with the slot contents after placement.
            SpellDefinition source = spell("Input admission", 7, 0);
            ItemStack exported = CustomSpellScroll.create(source);
            InscriptionTableMenu menu = menu(learner, book(), ItemStack.f_41583_);
            helper.m_277053_(menu.getSpellBookSlot().m_5857_(exported), "Custom scrolls must not become valid in the book input");
            // The book's full tag is captured before the click so equality afterwards proves the
            // book was not touched at all, not just that its spell entries look the same.
            CompoundTag bookBefore = menu.getSpellBookSlot().m_7993_().m_41739_(new CompoundTag());
            menu.m_142503_(exported);
            menu.m_150399_(menu.f_38839_.indexOf(menu.getSpellBookSlot()), 0, ClickType.PICKUP, learner);
            helper.m_246336_(bookBefore.equals(menu.getSpellBookSlot().m_7993_().m_41739_(new CompoundTag()))
                            && menu.m_142621_().m_41720_() instanceof CustomSpellScroll
                            && menu.m_142621_().m_41613_() == 1,
                    "Clicking the book input with a custom scroll must preserve both the book and carried scroll");

            // The custom scroll is still the carried stack after the rejected book click, so this
            // click places that same stack rather than a new copy.
            boolean customAllowed = menu.getScrollSlot().m_5857_(exported);
            menu.m_150399_(menu.f_38839_.indexOf(menu.getScrollSlot()), 0, ClickType.PICKUP, learner);
            helper.m_246336_(customAllowed
                            && menu.getScrollSlot().m_7993_().m_41720_() instanceof CustomSpellScroll
                            && menu.getScrollSlot().m_7993_().m_41613_() == 1
                            && menu.m_142621_().m_41619_(),
                    "An exported custom scroll must enter the same native slot by a normal pickup click; ordinaryMayPlace=" + ordinaryAllowed + ", customMayPlace=" + customAllowed + ", slot=" + menu.getScrollSlot().m_7993_() + ", carried=" + menu.m_142621_());
            // Comparing the whole JSON of the scroll in the slot with the source catches any field
            // lost while the stack moved from carried to slotted.
            helper.m_246336_(CustomSpellScroll.read(menu.getScrollSlot().m_7993_()).toJson().equals(source.toJson()),
                    "Normal slot placement must retain the complete exported snapshot");
            // The same index 2 and button -1 as the control run, so the only difference between
            // the two inscriptions is the scroll type.
            menu.setSelectedSpell(2);
            menu.m_6366_(learner, -1);
            // One saved spell and a locked entry at index 2 show that the custom path ran; the
            // consumed scroll shows the stack was spent only once.
            helper.m_246336_(menu.getScrollSlot().m_7993_().m_41619_()
                            && ISpellContainer.get(menu.getSpellBookSlot().m_7993_()).getSpellAtIndex(2).isLocked()
                            && SpellBookService.store(learner).list().size() == 1,
                    "After real placement, the native inscription button must consume the scroll and learn its locked entry");
            helper.m_177412_();
        } finally {
            // Runs whether the test passed or threw, so saved spells from this learner never leak
            // into another test's store.
            cleanup(learner);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeQuickMoveTransfersExportedScrollFromPlayerInventoryWithoutLoss(GameTestHelper helper) {
        ServerPlayer learner = player(helper);
        try {
            ItemStack ordinary = new ItemStack(ItemRegistry.SCROLL.get());
            ISpellContainer.createScrollContainer(SpellRegistry.MAGIC_MISSILE_SPELL.get(), 1, ordinary);
            // The ordinary scroll is put at player inventory index 9, the first main-inventory
            // slot after the hotbar, and is moved from there by the menu.
            learner.m_150109_().m_6836_(9, ordinary);
            InscriptionTableMenu control = menu(learner, book(), ItemStack.f_41583_);
            // The player inventory index has to be mapped to the menu's slot index before the
            // move, since the menu lists its own slots first.
            int controlSource = inventorySlot(control, learner, 9);
            // A non-empty return together with an emptied index 9 shows the stack left the
            // inventory; the input check shows where it went.
            ItemStack ordinaryMoved = control.m_7648_(learner, controlSource);
            helper.m_246336_(!ordinaryMoved.m_41619_()
                            && learner.m_150109_().m_8020_(9).m_41619_()
                            && control.getScrollSlot().m_7993_().m_150930_(ItemRegistry.SCROLL.get()),
                    "The native shift-click control must transfer an ordinary scroll from player inventory into the input");

            SpellDefinition source = spell("Shift-click admission", 7, 0);
            // Index 9 is free again after the control move, so the custom scroll reuses the same
            // inventory position and both moves start from identical places.
            learner.m_150109_().m_6836_(9, CustomSpellScroll.create(source));
            // A second menu is opened because the control menu's scroll input already holds the
            // ordinary scroll and could not accept another stack.
            InscriptionTableMenu menu = menu(learner, book(), ItemStack.f_41583_);
            int inventorySource = inventorySlot(menu, learner, 9);

            ItemStack customMoved = menu.m_7648_(learner, inventorySource);
            // The failure message includes the returned stack, the source slot and the input, so a
            // partial move that duplicates or drops the scroll can be seen directly.
            helper.m_246336_(!customMoved.m_41619_()
                            && learner.m_150109_().m_8020_(9).m_41619_()
                            && menu.getScrollSlot().m_7993_().m_41720_() instanceof CustomSpellScroll
                            && menu.getScrollSlot().m_7993_().m_41613_() == 1,
                    "The same native shift-click must transfer an exported custom scroll without leaving it in inventory; moved=" + customMoved + ", source=" + learner.m_150109_().m_8020_(9) + ", input=" + menu.getScrollSlot().m_7993_());
            helper.m_246336_(CustomSpellScroll.read(menu.getScrollSlot().m_7993_()).toJson().equals(source.toJson()),
                    "Shift-click insertion must preserve the entire exported snapshot");
            helper.m_177412_();
        } finally {
            cleanup(learner);
        }
    }

    /**
     * Finds the menu slot backed by a given index of the player's inventory by scanning the menu's
     * slot list in order and returning the first match; for example, if inventory index 9 is the
     * menu's n-th slot, n is returned, not 9. Throws if no slot matches, so a changed menu layout
     * fails loudly instead of moving the wrong stack.
     */
    private static int inventorySlot(InscriptionTableMenu menu, ServerPlayer player, int inventoryIndex) {
        for (int index = 0; index < menu.f_38839_.size(); index++) {
            Slot slot = menu.f_38839_.get(index);
            // The container is compared by identity so only slots backed by this player's
            // inventory object count; getSlotIndex is the position inside that container, not
            // inside the menu.
            if (slot.f_40218_ == player.m_150109_() && slot.getSlotIndex() == inventoryIndex) {
                return index;
            }
        }
        throw new IllegalStateException("The native menu is missing the fixture's player inventory slot");
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 10)
    public static void exportedScrollRetainsItsOriginalGraphAndSelectedIcon(GameTestHelper helper) throws IOException {
        ServerPlayer owner = player(helper);
        try {
            SpellDefinition original = spell("Export", 7, 0);
            // The spell must be saved before export because exportScroll takes only the player and
            // the saved id, and a return of 1 is required.
            SpellBookService.store(owner).save(original);
            helper.m_246336_(IronsCompat.exportScroll(owner, original.id()) == 1, "A saved spell should export");
            ItemStack scroll = ItemStack.f_41583_;
            // The exported scroll is found by scanning the main inventory for the first
            // CustomSpellScroll; if none is found the empty stack stays in place and the next
            // check fails.
            for (ItemStack item : owner.m_150109_().f_35974_) {
                if (item.m_41720_() instanceof CustomSpellScroll) {
                    scroll = item;
                    break;
                }
            }
            helper.m_277053_(scroll.m_41619_(), "Export must give the player the custom scroll item");

            // Saving under the same id with a new name, numbers, actions and icon replaces the
            // stored spell, so reading the scroll afterwards shows whether it holds its own
            // snapshot or refers back to the store.
            SpellBookService.store(owner).save(new SpellDefinition(original.id(), "Edited", 8.0, 12.0,
                    new JsonObject(), spell("Replacement", 40, 0).actions(), "jalletix:textures/spell_icons/default.png"));
            SpellDefinition captured = CustomSpellScroll.read(scroll.m_41777_());
            helper.m_246336_(captured.toJson().equals(original.toJson()), "Editing a saved spell must not modify an exported snapshot");
            helper.m_246336_(CustomSpellScroll.icon(scroll).equals(original.icon()), "The scroll must retain its chosen resource-pack icon");
            // Index 0 of the scroll's container must be the shared export carrier, not a numbered
            // player alias, so the scroll means the same thing in any player's hands.
            helper.m_246336_(ISpellContainer.get(scroll).getSpellAtIndex(0).getSpell() == IronsCompat.EXPORT.get(),
                    "Portable scrolls must use the unlearned carrier, never an unrelated player's personal alias");
            JsonObject unicode = new JsonObject();
            // Sixty values each repeat a two-unit Unicode sequence 256 times, 30,720 UTF-16 units
            // in all; in modified UTF-8 each unit takes 3 bytes, so held as one string the values
            // alone would need 92,160 bytes, past the 65,535-byte limit for one written string,
            // while each value alone needs only 1,536.
            for (int i = 0; i < 60; i++) unicode.addProperty("v" + i, "\uD83D\uDD25".repeat(256));
            SpellDefinition large = new SpellDefinition(UUID.randomUUID(), "Unicode", 1.0, 8.0, unicode,
                    original.actions(), original.icon());
            ItemStack largeScroll = CustomSpellScroll.create(large);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Writing the scroll's tag to a byte stream runs the real NBT encoder; an encoding
            // failure would throw out of the test through its IOException clause.
            NbtIo.m_128941_(largeScroll.m_41739_(new CompoundTag()), new DataOutputStream(bytes));
            helper.m_246336_(CustomSpellScroll.read(largeScroll).variables().equals(unicode),
                    "A valid large Unicode snapshot must remain serializable as item NBT without modified-UTF overflow");
            helper.m_177412_();
        } finally {
            cleanup(owner);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeTableImportsTradedSnapshotIntoChosenLockedSlotAndRejectsDuplicate(GameTestHelper helper) throws IOException {
        // Two separate fake players with random UUIDs, so author and learner have separate stores
        // and alias lists.
        ServerPlayer author = player(helper);
        ServerPlayer learner = player(helper);
        try {
            SpellDefinition source = spell("Traded", 7, 0);
            SpellBookService.store(author).save(source);
            // The learner opens the table with the author's scroll already in the input, as if it
            // had been traded.
            InscriptionTableMenu menu = menu(learner, book(), CustomSpellScroll.create(source));
            // Inscribing into index 2 tests that the chosen slot is used; index 0 is checked as
            // still empty below.
            menu.doInscription(2);
            helper.m_246336_(menu.getScrollSlot().m_7993_().m_41619_(), "A successful native table inscription consumes one scroll");
            List<SpellDefinition> learned = SpellBookService.store(learner).list();
            // The learned copy must get a new UUID owned by the learner, so the author's id never
            // appears in the learner's store.
            helper.m_246336_(learned.size() == 1 && !learned.get(0).id().equals(source.id()), "A traded scroll must create a learner-owned UUID");
            SpellDefinition copy = learned.get(0);
            // The alias is the learned spell's position in the learner's Iron slot list, and the
            // carrier at that position is what the book must hold.
            int alias = SpellBookService.ironSlots(learner).indexOf(copy.id());
            ItemStack inscribed = menu.getSpellBookSlot().m_7993_();
            ISpellContainer container = ISpellContainer.get(inscribed);
            helper.m_246336_(container.getSpellAtIndex(0).equals(SpellData.EMPTY)
                            && container.getSpellAtIndex(2).getSpell() == IronsCompat.carrier(alias)
                            && container.getSpellAtIndex(2).isLocked(),
                    "The native selected slot, not the next empty slot, must receive a locked learned carrier");
            // The binding ties the book entry to the learner's UUID, the alias number and the
            // saved spell UUID together; all three are checked at once.
            helper.m_246336_(BookBindings.matches(inscribed, learner.m_20148_(), alias, copy.id()), "Book entry must bind learner and saved UUID");
            helper.m_246336_(copy.actions().equals(source.actions()) && copy.icon().equals(source.icon()), "Learning must preserve actions and icon");
            // Selecting the locked entry must leave the result slot empty, since extracting a
            // plain scroll from it would drop the custom payload.
            menu.setSelectedSpell(2);
            helper.m_246336_(menu.getResultSlot().m_7993_().m_41619_(),
                    "Native extraction must not create a scroll that loses its payload");
            // The book tag is captured before the duplicate attempt so the later equality proves
            // nothing changed on rejection.
            CompoundTag before = inscribed.m_41739_(new CompoundTag());
            menu.getScrollSlot().m_5852_(CustomSpellScroll.create(source));
            // The same source scroll is offered again into a different index, 3, so the duplicate
            // is caught by spell identity, not by the slot being taken.
            menu.doInscription(3);
            helper.m_246336_(menu.getScrollSlot().m_7993_().m_41613_() == 1, "Duplicate carrier rejection must retain the scroll");
            helper.m_246336_(before.equals(menu.getSpellBookSlot().m_7993_().m_41739_(new CompoundTag())), "Duplicate rejection must leave the book unchanged");
            helper.m_246336_(SpellBookService.store(learner).list().size() == 1, "Repeated imports must not fill extra library slots");
            // The author's store is checked last to prove that learning copied the spell rather
            // than moving it.
            helper.m_246336_(SpellBookService.store(author).find(source.id()).isPresent(), "Trading must not mutate the author's spell");
            helper.m_177412_();
        } finally {
            cleanup(author);
            cleanup(learner);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void fullLibraryAndMalformedScrollLeaveNativeBookAndScrollUntouched(GameTestHelper helper) throws IOException {
        ServerPlayer learner = player(helper);
        try {
            // Saves ten spells with damage 1 to 10, filling the learner's library to the limit the
            // next checks rely on.
            for (int i = 0; i < 10; i++) SpellBookService.store(learner).save(spell("Full " + i, i + 1, 0));
            // An eleventh spell arrives by scroll, which must be refused because no library slot
            // is left.
            InscriptionTableMenu menu = menu(learner, book(), CustomSpellScroll.create(spell("Eleventh", 40, 0)));
            CompoundTag bookBefore = menu.getSpellBookSlot().m_7993_().m_41739_(new CompoundTag());
            CompoundTag scrollBefore = menu.getScrollSlot().m_7993_().m_41739_(new CompoundTag());
            menu.doInscription(1);
            // Full tags of both stacks are compared, so even a partial change such as a lowered
            // count or an added tag counts as a failure.
            helper.m_246336_(bookBefore.equals(menu.getSpellBookSlot().m_7993_().m_41739_(new CompoundTag())) && scrollBefore.equals(menu.getScrollSlot().m_7993_().m_41739_(new CompoundTag())), "Full-library rejection must preserve both complete item stacks");
            helper.m_246336_(SpellBookService.store(learner).list().size() == 10, "An unsuccessful inscription must never exceed ten saved spells");

            // A bare custom scroll item with no payload is the malformed case; it must fail
            // without being consumed.
            menu.getScrollSlot().m_5852_(new ItemStack(IronsCompat.SCROLL.get()));
            menu.doInscription(1);
            helper.m_246336_(menu.getScrollSlot().m_7993_().m_41613_() == 1, "Missing payload must be rejected without consuming the scroll");
            menu.getScrollSlot().m_5852_(ItemStack.f_41583_);
            // Calls the inscription handler directly with the scroll slot emptied, which must
            // return false rather than throw.
            helper.m_277053_(ScrollInscription.handle(menu, learner, 1), "An empty slot must safely pass through without a null dereference");
            helper.m_177412_();
        } finally {
            cleanup(learner);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void foreignBooksAndRecycledAliasesRejectAndDeletedBookSlotCanBeReused(GameTestHelper helper) throws IOException {
        ServerPlayer owner = player(helper);
        ServerPlayer other = player(helper);
        try {
            // The owner inscribes "Old" into index 2, which gives the alias that the foreign and
            // recycled checks below reuse.
            InscriptionTableMenu menu = menu(owner, book(), CustomSpellScroll.create(spell("Old", 7, 0)));
            menu.doInscription(2);
            SpellDefinition old = SpellBookService.store(owner).list().get(0);
            int alias = SpellBookService.ironSlots(owner).indexOf(old.id());
            // A copy of the inscribed book is kept so later inscriptions into the menu's book do
            // not change the stack used for the rejection checks.
            ItemStack oldBook = menu.getSpellBookSlot().m_7993_().m_41777_();
            // Giving the other player a saved spell lets a same-numbered alias exist for them, so
            // the next check tests the book's owner binding rather than a missing alias.
            SpellBookService.store(other).save(spell("Other alias", 40, 0));
            helper.m_277053_(start(other, IronsCompat.carrier(alias), oldBook), "A foreign book must not resolve to the other player's same-numbered alias");
            SpellBookService.store(owner).delete(old.id());
            SpellDefinition replacement = spell("New", 20, 0);
            SpellBookService.store(owner).save(replacement);
            // The fixture relies on the deleted alias being reused by the next save; if it is not,
            // this check fails and the recycled-alias check below would prove nothing.
            helper.m_246336_(SpellBookService.ironSlots(owner).indexOf(replacement.id()) == alias, "Fixture must recycle the deleted alias");
            // The old book is still bound to the deleted spell's UUID, so the recycled alias now
            // pointing at a different spell must be refused.
            helper.m_277053_(start(owner, IronsCompat.carrier(alias), oldBook), "Old book UUID binding must reject a newly recycled alias");
            menu.getScrollSlot().m_5852_(CustomSpellScroll.create(replacement));
            // Inscribing into the same index 2 of the menu's book shows that a slot whose saved
            // spell was deleted can be overwritten.
            menu.doInscription(2);
            helper.m_246336_(menu.getScrollSlot().m_7993_().m_41619_(), "A deleted custom entry's native book slot must be reusable");
            helper.m_246336_(BookBindings.matches(menu.getSpellBookSlot().m_7993_(), owner.m_20148_(), alias, replacement.id()),
                    "Replacement must bind the current saved UUID, even though its carrier ID is reused");
            helper.m_246336_(ISpellContainer.get(menu.getSpellBookSlot().m_7993_()).getSpellAtIndex(2).isLocked(),
                    "A replacement must remain protected against native payload-losing extraction");
            // One saved spell remains because "Old" was deleted before "New" was saved.
            helper.m_246336_(SpellBookService.store(owner).list().size() == 1, "Re-inscribing an existing unchanged spell must not consume an extra slot");
            helper.m_177412_();
        } finally {
            cleanup(owner);
            cleanup(other);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void customAttemptDoesNotCancelOrOverwriteAnotherNativeCast(GameTestHelper helper) throws IOException {
        ServerPlayer caster = player(helper);
        try {
            InscriptionTableMenu menu = menu(caster, book(), CustomSpellScroll.create(spell("Own", 7, 0)));
            // The custom spell is learned into index 0 so carrier(0) is what start() tries below.
            menu.doInscription(0);
            AbstractSpell nativeSpell = SpellRegistry.MAGIC_MISSILE_SPELL.get();
            MagicData magic = MagicData.getPlayerMagicData(caster);
            // The sentinel cast data throws from any call into it, so if the custom attempt
            // touches the other cast's data the test fails at that point.
            ICastData sentinel = () -> {
                throw new AssertionError("Unrelated cast data was reset");
            };
            magic.setAdditionalCastData(sentinel);
            magic.getSyncedData();
            // A native magic missile cast is started first, so the custom attempt meets a player
            // already casting something else.
            magic.initiateCast(nativeSpell, 1, 20, CastSource.SPELLBOOK, SpellSelectionManager.MAINHAND);
            // Mana is set to 5 after the native cast starts, so any later change can only come
            // from the rejected custom attempt.
            magic.setMana(5);
            helper.m_277053_(start(caster, IronsCompat.carrier(0), menu.getSpellBookSlot().m_7993_()),
                    "An instant custom spell must reject while another native spell is casting");
            helper.m_246336_(magic.isCasting()
                            && magic.getCastingSpellId().equals(nativeSpell.getSpellId())
                            && magic.getAdditionalCastData() == sentinel
                            && magic.getMana() == 5,
                    "Rejection must preserve the other spell's cast identity, data, and mana");
            // The sentinel is detached before the casting state is reset, so the reset cannot call
            // into it and throw.
            magic.setAdditionalCastData(null);
            magic.resetCastingState();
            helper.m_177412_();
        } finally {
            // Repeats the detach for the case where a check failed before the normal detach, since
            // cleanup also resets the casting state.
            MagicData.getPlayerMagicData(caster).setAdditionalCastData(null);
            cleanup(caster);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeStartupBudgetFailureRefundsManaAndDoesNotStartCooldown(GameTestHelper helper) throws IOException {
        ServerPlayer caster = player(helper);
        try {
            // Two nested atPoints actions of 16 points each give 16 × 16 = 256 wait leaves; the
            // graph is valid as written but large enough to reach the runtime branch limit when
            // cast.
            JsonObject nested = com.google.gson.JsonParser.parseString("""
                    {"type":"atPoints","position":"caster","radius":0,"count":16,"actions":[
                      {"type":"atPoints","position":"currentPoint","radius":0,"count":16,"actions":[
                        {"type":"wait","seconds":0}]}]}
                    """).getAsJsonObject();
            // This constructor takes no icon argument, unlike the one in spell().
            SpellDefinition source = new SpellDefinition(UUID.randomUUID(), "Budget failure", 1.0, 8.0,
                    new JsonObject(), java.util.List.of(nested));
            InscriptionTableMenu menu = menu(caster, book(), CustomSpellScroll.create(source));
            menu.doInscription(0);
            SpellDefinition saved = SpellBookService.store(caster).list().get(0);
            CarrierSpell spell = IronsCompat.carrier(SpellBookService.ironSlots(caster).indexOf(saved.id()));
            MagicData magic = MagicData.getPlayerMagicData(caster);
            // Mana is set to exactly 100 so the refund check compares against a known value.
            magic.setMana(100);
            // Startup must still be accepted at this stage, because the limit is only reached when
            // the graph runs.
            helper.m_246336_(start(caster, spell, menu.getSpellBookSlot().m_7993_()), "A statically valid graph may reach a runtime branch limit");
            // The failure happens inside castSpell; the checks that follow show its effect on mana
            // and both cooldowns.
            spell.castSpell(caster.m_9236_(), 1, caster, CastSource.SPELLBOOK, true);
            helper.m_246336_(magic.getMana() == 100, "A graph rejected at startup must refund native mana");
            helper.m_277053_(magic.getPlayerCooldowns().isOnCooldown(spell), "Failed startup must not begin an Iron cooldown");
            helper.m_246336_(com.jalletix.server.SpellBookService.cooldownRemaining(caster, saved.id()) == 0, "Failed startup must not begin the shared saved-UUID cooldown");
            // Native completion is called by hand, as Iron would, to show it clears the failed
            // cast.
            spell.onServerCastComplete(caster.m_9236_(), 1, caster, magic, false);
            helper.m_277053_(magic.isCasting(), "Native completion must clear the failed cast state");
            // The runtime's active cast slot must be released, or the player could not cast again
            // after a startup failure.
            helper.m_246336_(SpellRuntime.canCast(caster), "The failed runtime session must release its active cast slot");
            helper.m_177412_();
        } finally {
            cleanup(caster);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 35)
    public static void nativeInstantCastChargesOnceAndDelayedActionsOutliveNativeCompletion(GameTestHelper helper) throws IOException {
        ServerPlayer caster = player(helper);
        // The cow stands one block in front of the caster at 8.5 on the x axis, inside the
        // radius-3 nearby search of spell().
        Cow target = helper.m_177326_(EntityType.f_20557_, new Vec3(9.5, 2.0, 16.5));
        target.m_20242_(true);
        // Maximum and current health are both set to 100 so the single 7-damage hit leaves exactly
        // 93.
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100.0);
        target.m_21153_(100.0F);
        try {
            // A 0.4-second wait is 8 ticks at 20 ticks per second; the checks at tick 3 and tick
            // 13 fall before and after it.
            InscriptionTableMenu menu = menu(caster, book(), CustomSpellScroll.create(
                    spell("Delayed", 7, 0.4)));
            menu.doInscription(0);
            SpellDefinition saved = SpellBookService.store(caster).list().get(0);
            int alias = SpellBookService.ironSlots(caster).indexOf(saved.id());
            CarrierSpell spell = IronsCompat.carrier(alias);
            // A copy of the inscribed book goes in the main hand, so changes to the menu's book
            // cannot affect the cast.
            ItemStack book = menu.getSpellBookSlot().m_7993_().m_41777_();
            caster.m_21008_(InteractionHand.MAIN_HAND, book);
            caster.f_36096_ = caster.f_36095_;
            MagicData magic = MagicData.getPlayerMagicData(caster);
            // Mana regeneration is set to zero so mana readings stay at exact values across the
            // scheduled checks.
            Objects.requireNonNull(caster.m_21051_(AttributeRegistry.MANA_REGEN.get())).m_22100_(0.0);
            magic.setMana(100);
            helper.m_177100_().m_8834_(caster);

            helper.m_246336_(start(caster, spell, book), "The native spell lifecycle should accept a valid learned entry");
            helper.m_246336_(magic.getMana() == 100, "Preparing the native cast must not charge mana before execution");
            // At tick 3 the instant native cast has finished but the wait has not, so mana and
            // cooldowns have been spent while the cow is still unharmed.
            after(helper, caster, 3, false, () -> {
                helper.m_277053_(magic.isCasting(), "Iron's instant native cast must already be complete");
                helper.m_246336_(Math.abs(magic.getMana() - 80.0F) < 0.01, "Native execution must charge exactly 20 mana once");
                helper.m_246336_(target.m_21223_() == 100.0F, "The saved wait action must still be waiting after native completion");
                CooldownInstance cooldown = magic.getPlayerCooldowns().getSpellCooldowns().get(spell.getSpellId());
                // A cooldown of 20 ticks is the one-second cooldown saved in the spell's JSON.
                helper.m_246336_(cooldown != null && cooldown.getSpellCooldown() == 20,
                        "Native cooldown must use the saved one-second JSON cooldown");
                helper.m_246336_(SpellBookService.cooldownRemaining(caster, saved.id()) > 0,
                        "Native execution must also start the shared saved-UUID cooldown");
                helper.m_277053_(start(caster, spell, book), "A second native cast during the shared cooldown must reject");
                helper.m_246336_(Math.abs(magic.getMana() - 80.0F) < 0.01, "Rejected native repeats must not spend more mana");
            });
            // At tick 13 the wait has passed; health 93 is 100 minus the single 7-damage hit, and
            // this step ends the test and cleans up.
            after(helper, caster, 13, true, () -> {
                helper.m_246336_(Math.abs(target.m_21223_() - 93.0F) < 0.01,
                        "The captured damage action must execute once after Iron's native cast is complete; actual=" + target.m_21223_());
                helper.m_246336_(Math.abs(magic.getMana() - 80.0F) < 0.01, "Delayed graph actions must not charge native mana again");
            });
        } catch (IOException | RuntimeException | Error failure) {
            cleanup(caster);
            throw failure;
        }
    }

    /**
     * Builds a two-action graph: a wait of delay seconds, then damage to enemies within radius 3
     * of the caster. The JSON template holds amount 1, which is overwritten with the damage
     * argument; for example, spell("Delayed", 7, 0.4) waits 0.4 seconds and then deals 7.
     */
    private static SpellDefinition spell(String name, int damage, double delay) {
        JsonObject nearby = com.google.gson.JsonParser.parseString("""
                {"type":"forEachNearby","position":"caster","radius":3,"filter":"enemies",
                 "actions":[{"type":"damage","amount":1}]}
                """).getAsJsonObject();
        nearby.getAsJsonArray("actions").get(0).getAsJsonObject().addProperty("amount", damage);
        JsonObject wait = new JsonObject();
        wait.addProperty("type", "wait");
        wait.addProperty("seconds", delay);
        // Each call gets a random UUID, so two spells built with the same arguments are still
        // distinct saved spells.
        return new SpellDefinition(UUID.randomUUID(), name, 1.0, 8.0, new JsonObject(), java.util.List.of(wait, nearby), "jalletix:textures/spell_icons/dfo/fireball.png");
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeTargetRejectionBeforeAndAfterPreparationNeverSpendsManaOrCooldown(GameTestHelper helper) throws IOException {
        ServerPlayer caster = player(helper);
        ArrayList<Cow> targets = new ArrayList<>();
        try {
            // targetSpell() hits only the selected unit, so the cow under the crosshair decides
            // the outcome.
            InscriptionTableMenu menu = menu(caster, book(), CustomSpellScroll.create(targetSpell()));
            menu.doInscription(0);
            SpellDefinition saved = SpellBookService.store(caster).list().get(0);
            // The learned copy must keep "targetUnit" on its first action; if the field were
            // dropped the spell would no longer need a selected target.
            helper.m_246336_(saved.actions().get(0).get("target").getAsString().equals("targetUnit"),
                    "Trading and learning a scroll must retain its explicit selected-unit action");
            CarrierSpell carrier = IronsCompat.carrier(SpellBookService.ironSlots(caster).indexOf(saved.id()));
            MagicData magic = MagicData.getPlayerMagicData(caster);
            magic.setMana(100);

            // No cow exists yet at this point, so start() has no crosshair entity and must refuse.
            helper.m_277053_(start(caster, carrier, menu.getSpellBookSlot().m_7993_()),
                    "A native selected-unit spell must reject with no crosshair entity");
            helper.m_246336_(magic.getMana() == 100 && !magic.isCasting(), "Missing targets must leave native mana and casting state untouched");

            // Each pass invalidates the prepared target one way, then casts and checks that
            // nothing was spent or redirected.
            for (String invalidation : java.util.List.of("wall", "range", "dead", "removed")) {
                // Target and replacement stand on the caster's line of sight, which faces +x from
                // x = 8.5, at 4 and 7 blocks ahead, so once the target is gone the replacement is
                // the next entity in that line.
                Cow target = helper.m_177326_(EntityType.f_20557_, new Vec3(12.5, 2.5, 16.5));
                Cow replacement = helper.m_177326_(EntityType.f_20557_, new Vec3(15.5, 2.5, 16.5));
                float replacementHealth = replacement.m_21223_();
                target.m_20242_(true);
                replacement.m_20242_(true);
                targets.add(target);
                targets.add(replacement);

                helper.m_246336_(start(caster, carrier, menu.getSpellBookSlot().m_7993_()), "A visible target must prepare before " + invalidation);
                // The prepared cast data must hold the exact entity object spawned as target, not
                // just any cow.
                helper.m_246336_(magic.getAdditionalCastData() instanceof CarrierSpell.Prepared prepared
                                && prepared.snapshot.context().targetEntity() == target,
                        "Native damage-profile preparation must retain the exact selected entity");
                switch (invalidation) {
                    // The block at x = 10 sits between the caster and the target at 12.5, cutting
                    // line of sight.
                    case "wall" -> helper.m_177245_(new BlockPos(10, 3, 16), Blocks.f_50069_);
                    // Moving the target 20 blocks further along x puts it 24 blocks from the
                    // caster.
                    case "range" -> target.m_146884_(target.m_20182_().m_82520_(20.0, 0.0, 0.0));
                    case "dead" -> target.m_21153_(0.0F);
                    default -> target.m_146870_();
                }
                // Casting after invalidation must reject before mana or cooldowns are charged.
                carrier.castSpell(caster.m_9236_(), 1, caster, CastSource.SPELLBOOK, true);
                helper.m_246336_(magic.getMana() == 100 && !magic.getPlayerCooldowns().isOnCooldown(carrier)
                                && com.jalletix.server.SpellBookService.cooldownRemaining(caster, saved.id()) == 0,
                        "A target invalidated by " + invalidation + " must reject before mana or either cooldown is spent");
                helper.m_246336_(replacement.m_21223_() == replacementHealth,
                        "An invalidated native target must never be replaced by the next crosshair entity");
                // Completion clears the rejected cast so the next pass starts without an active
                // cast.
                carrier.onServerCastComplete(caster.m_9236_(), 1, caster, magic, false);
                helper.m_277053_(magic.isCasting(), "Native completion must clear the rejected cast state");
                // The wall is replaced and both cows removed so every pass starts from the same
                // open scene.
                helper.m_177245_(new BlockPos(10, 3, 16), Blocks.f_50016_);
                target.m_146870_();
                replacement.m_146870_();
            }
            helper.m_177412_();
        } finally {
            // Removes every cow ever spawned, including ones left over when a pass failed before
            // its own removal.
            targets.forEach(Entity::m_146870_);
            cleanup(caster);
        }
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeTargetCastKeepsSelectionThroughDamageProfileAndChargesOnce(GameTestHelper helper) throws IOException {
        ServerPlayer caster = player(helper);
        Cow target = helper.m_177326_(EntityType.f_20557_, new Vec3(12.5, 2.5, 16.5));
        Cow other = helper.m_177326_(EntityType.f_20557_, new Vec3(15.5, 2.5, 16.5));
        target.m_20242_(true);
        other.m_20242_(true);
        // Health is recorded before the cast so the checks compare against the real starting
        // values.
        float targetHealth = target.m_21223_();
        float otherHealth = other.m_21223_();
        try {
            InscriptionTableMenu menu = menu(caster, book(), CustomSpellScroll.create(targetSpell()));
            menu.doInscription(0);
            SpellDefinition saved = SpellBookService.store(caster).list().get(0);
            CarrierSpell carrier = IronsCompat.carrier(SpellBookService.ironSlots(caster).indexOf(saved.id()));
            MagicData magic = MagicData.getPlayerMagicData(caster);
            magic.setMana(100);

            helper.m_246336_(start(caster, carrier, menu.getSpellBookSlot().m_7993_()), "A visible target must enter the native cast lifecycle");
            // The cast data is cast straight to Prepared; if it is any other type this throws and
            // fails the test.
            CarrierSpell.Prepared prepared = (CarrierSpell.Prepared) magic.getAdditionalCastData();
            helper.m_246336_(prepared.snapshot.context().targetEntity() == target
                            && prepared.snapshot.context().damageProfile() != null,
                    "Native school damage preparation must preserve the selected unit");
            // The caster turns from facing +x to facing -x, away from both cows, so damage can
            // only land on the target captured before the turn.
            caster.m_146922_(90.0F);

            // castSpell is called twice to show the second call does not charge mana or damage
            // again.
            carrier.castSpell(caster.m_9236_(), 1, caster, CastSource.SPELLBOOK, true);
            carrier.castSpell(caster.m_9236_(), 1, caster, CastSource.SPELLBOOK, true);
            carrier.onServerCastComplete(caster.m_9236_(), 1, caster, magic, false);

            helper.m_246336_(magic.getMana() == 80
                            && magic.getPlayerCooldowns().isOnCooldown(carrier)
                            && com.jalletix.server.SpellBookService.cooldownRemaining(caster, saved.id()) > 0,
                    "A valid selected-unit cast must charge native mana and the two cooldown views exactly once");
            // The target must lose exactly 3, matching the amount in targetSpell(), while the
            // other cow keeps its health.
            helper.m_246336_(Math.abs(target.m_21223_() - (targetHealth - 3.0F)) < 0.01 && other.m_21223_() == otherHealth,
                    "Turning after preparation must keep direct damage on the captured target only");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            other.m_146870_();
            cleanup(caster);
        }
    }

    /**
     * A single damage action of amount 3 aimed at "targetUnit"; this constructor takes a further
     * "none" argument after the icon.
     */
    private static SpellDefinition targetSpell() {
        return new SpellDefinition(UUID.randomUUID(), "Selected target", 5.0, 10.0, new JsonObject(),
                java.util.List.of(com.google.gson.JsonParser.parseString(
                        "{\"type\":\"damage\",\"target\":\"targetUnit\",\"amount\":3}").getAsJsonObject()),
                "jalletix:textures/spell_icons/default.png", "none");
    }

    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void editorCastUsesRealEquippedCurioAndPreservesNativeEquipmentRequirement(GameTestHelper helper) throws IOException {
        ServerPlayer caster = player(helper);
        try {
            InscriptionTableMenu menu = menu(caster, book(), CustomSpellScroll.create(spell("Curio cast", 7, 0.2)));
            menu.doInscription(0);
            SpellDefinition saved = SpellBookService.store(caster).list().get(0);
            CarrierSpell spell = IronsCompat.carrier(SpellBookService.ironSlots(caster).indexOf(saved.id()));
            ItemStack inscribed = menu.getSpellBookSlot().m_7993_().m_41777_();
            // The player's menu field is restored from the inventory menu so the cast does not run
            // against the inscription table.
            caster.f_36096_ = caster.f_36095_;
            MagicData magic = MagicData.getPlayerMagicData(caster);
            magic.setMana(100);
            // The fixture must require equipment, or the main-hand rejection below would prove
            // nothing.
            helper.m_246336_(ISpellContainer.get(inscribed).mustEquip(), "The ordinary Iron spellbook fixture must require equipment");
            caster.m_21008_(InteractionHand.MAIN_HAND, inscribed);

            // With the book only in the main hand, the editor cast must refuse.
            helper.m_277053_(IronsCompat.castEquipped(caster, saved.id()),
                    "The editor cast key must not bypass an ordinary spellbook's Curios equipment requirement");
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(caster).resolve().orElseThrow();
            // The book goes into slot 0 of the Curios "spellbook" handler and the hand is cleared,
            // so only the equipped copy can be found.
            IDynamicStackHandler equipped = inventory.getStacksHandler("spellbook").orElseThrow().getStacks();
            equipped.setStackInSlot(0, inscribed);
            caster.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            helper.m_246336_(IronsCompat.castEquipped(caster, saved.id()),
                    "The editor cast key must find the learned carrier through Iron's real equipped Curios inventory");
            // The native cast must record the Curios spellbook slot and the bound book item
            // itself, so later cooldown and mana handling act on the equipped book.
            helper.m_246336_(magic.getCastingEquipmentSlot().equals(Curios.SPELLBOOK_SLOT)
                            && BookBindings.matches(magic.getPlayerCastingItem(), caster.m_20148_(), spell.slot(), saved.id()),
                    "The native cast must retain the actual equipped slot and its owned book item; slot=" + magic.getCastingEquipmentSlot() + ", expected alias=" + spell.slot() + ", spell=" + saved.id() + ", book=" + magic.getPlayerCastingItem().m_41739_(new CompoundTag()) + ", binding=" + BookBindings.matches(magic.getPlayerCastingItem(), caster.m_20148_(), spell.slot(), saved.id()));
            spell.castSpell(caster.m_9236_(), 1, caster, CastSource.SPELLBOOK, true);
            spell.onServerCastComplete(caster.m_9236_(), 1, caster, magic, false);
            helper.m_246336_(magic.getMana() == 80
                            && magic.getPlayerCooldowns().isOnCooldown(spell)
                            && com.jalletix.server.SpellBookService.cooldownRemaining(caster, saved.id()) > 0,
                    "The editor cast path must charge native mana and both cooldown views exactly once");
            // The Curios slot is emptied before finishing so the equipped book does not outlive
            // the test on this player.
            equipped.setStackInSlot(0, ItemStack.f_41583_);
            helper.m_177412_();
        } finally {
            cleanup(caster);
        }
    }

    /**
     * Creates a new Iron spell book and initialises its spell container, so ISpellContainer.get on
     * it finds empty entries ready for inscription.
     */
    private static ItemStack book() {
        ItemStack book = new ItemStack(ItemRegistry.IRON_SPELL_BOOK.get());
        ((SpellBook) book.m_41720_()).initializeSpellContainer(book);
        return book;
    }

    /**
     * Builds an inscription table menu with container id 1 against the player's inventory and
     * loads the book and scroll slots directly. The menu is assigned to the player's f_36096_
     * field so menu code acting through the player sees it; cleanup restores that field from
     * f_36095_.
     */
    private static InscriptionTableMenu menu(ServerPlayer player, ItemStack book, ItemStack scroll) {
        InscriptionTableMenu menu = new InscriptionTableMenu(1, player.m_150109_(), ContainerLevelAccess.f_39287_);
        menu.getSpellBookSlot().m_5852_(book);
        menu.getScrollSlot().m_5852_(scroll);
        player.f_36096_ = menu;
        return menu;
    }

    /**
     * Starts a native cast of the carrier at level 1 from a spellbook, with the main-hand
     * selection, using the given book stack.
     */
    private static boolean start(ServerPlayer player, CarrierSpell spell, ItemStack book) {
        return spell.attemptInitiateCast(book, 1, player.m_9236_(), player, CastSource.SPELLBOOK, true, SpellSelectionManager.MAINHAND);
    }

    /**
     * Creates a fake player with a random UUID and the name "Iron_" plus the first 8 characters of
     * that UUID, e.g. "Iron_1a2b3c4d", 13 characters in all. Random ids keep each test's store and
     * alias list separate.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(id, "Iron_" + id.toString().substring(0, 8)));
        player.m_143403_(GameType.SURVIVAL);
        // The relative point (8.5, 2.0, 16.5) is converted by the helper to world coordinates, so
        // the cows placed at larger x values in the tests stand in front of the player.
        player.m_146884_(helper.m_177227_(new Vec3(8.5, 2.0, 16.5)));
        player.m_20242_(true);
        // A yaw of -90 faces +x and a pitch of 0 is level, which puts the cows placed ahead on the
        // crosshair line.
        player.m_146922_(-90.0F);
        player.m_146926_(0.0F);
        return player;
    }

    /**
     * Schedules checks to run after the given tick count. When finish is true the step ends the
     * test; if a check throws, the passed flag stays false and the player is still cleaned up.
     */
    private static void after(GameTestHelper helper, ServerPlayer caster, int ticks, boolean finish, Runnable checks) {
        helper.m_177306_(ticks, () -> {
            boolean passed = false;
            try {
                checks.run();
                if (finish) helper.m_177412_();
                passed = true;
            } finally {
                // A failed check ends the test, so the player is cleaned up then as well as on the final step
                if (finish || !passed) {
                    cleanup(caster);
                }
            }
        });
    }

    /**
     * Undoes a test player's state in a fixed order: runtime sessions are cancelled first so no
     * delayed action runs on a half-cleaned player, then the casting state is reset, the player is
     * forgotten, the menu field is restored and every saved spell is deleted.
     */
    private static void cleanup(ServerPlayer player) {
        SpellRuntime.cancelAll(player);
        MagicData.getPlayerMagicData(player).resetCastingState();
        SpellBookService.forget(player);
        player.f_36096_ = player.f_36095_;
        try {
            PlayerSpellStore store = SpellBookService.store(player);
            // Deletes each saved spell by id from the list taken at the start, then queries the
            // Iron slot list once more after the deletions.
            for (SpellDefinition spell : store.list()) store.delete(spell.id());
            SpellBookService.ironSlots(player);
        } catch (IOException failure) {
            // A store failure is rethrown unchecked so the test fails with its cause attached.
            throw new IllegalStateException("Could not clean optional Iron test player", failure);
        } finally {
            // The player entity is removed even when deleting saved spells fails.
            player.m_146870_();
        }
    }
}
