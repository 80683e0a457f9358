/*
 * Game tests that run Iron's Spells native cast paths against custom spells inscribed into
 * Curios-equipped books. They check that only the owning player's matching book entry can prepare
 * a spell, spend mana on it and put it on cooldown. Each test builds a Fixture through fixture(),
 * which inscribes a saved spell into a fresh book, equips a copy and sets mana to 100. The test
 * then starts a cast through Iron's server entry points or SpellBookService and inspects MagicData
 * and SpellBookService state. Castsons are checked in two stages, assertNativeStarted after
 * preparation and finishNative after execution, and each player created must pass through cleanup.
 */
package com.jalletix.compat.irons;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.network.SpellCooldownState;
import com.jalletix.server.SpellBookService;
import com.jalletix.spell.SpellRuntime;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.compat.Curios;
import io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu;
import io.redspace.ironsspellbooks.gui.overlays.SpellSelection;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Template names are used without a class prefix, so every test loads the shared "empty" template
 * from the jalletix namespace.
 */
@PrefixGameTestTemplate(false)
public final class IronsNativeCastGameTests {
    private IronsNativeCastGameTests() {}

    /**
     * Both hands are checked first so the cast can only resolve through the equipped Curios book;
     * notice is cleared so the diagnostic messages show only text produced by this cast.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeIronCastPacketPathUsesOwnedEquippedBookWithEmptyHands(GameTestHelper helper) throws IOException {
        Fixture fixture = fixture(helper);
        try {
            helper.m_246336_(fixture.player.m_21205_().m_41619_() && fixture.player.m_21206_().m_41619_(),
                "The native cast reproduction must have empty hands and only an equipped Curios book");
            fixture.player.notice = "";

            Utils.serverSideInitiateCast(fixture.player);

            assertNativeStarted(helper, fixture, "normal cast packet");
            finishNative(helper, fixture);
            helper.m_177412_();
        } finally {
            cleanup(fixture.player);
        }
    }

    /**
     * Same flow through the quick-cast entry with index 0, while the main hand holds an unrelated
     * item, so the book must be found in the Curios slot rather than in the hand.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeIronQuickCastPacketPathUsesBookWhileHoldingUnrelatedItem(GameTestHelper helper) throws IOException {
        Fixture fixture = fixture(helper);
        try {
            fixture.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));
            fixture.player.notice = "";

            Utils.serverSideInitiateQuickCast(fixture.player, 0);

            assertNativeStarted(helper, fixture, "quick-cast packet");
            finishNative(helper, fixture);
            helper.m_177412_();
        } finally {
            cleanup(fixture.player);
        }
    }

    /**
     * Two fixtures each inscribe their first saved spell, so both land on the same alias index;
     * the learner then equips a copy of the owner's book, and the cast must be refused with
     * casting state, mana and both cooldown views untouched.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeIronPacketRejectsForeignBookWithMatchingPersonalAlias(GameTestHelper helper) throws IOException {
        Fixture learner = fixture(helper);
        // Declared before the try so the finally block can still clean the learner if creating the
        // owner fails; the null check skips an owner that was never made.
        Fixture owner = null;
        try {
            owner = fixture(helper);
            helper.m_246336_(learner.spell.slot() == owner.spell.slot(),
                "Both players must occupy the same native alias");
            equip(learner.player, owner.book.m_41777_());

            Utils.serverSideInitiateCast(learner.player);

            assertRejected(helper, learner, "A foreign book must not cast the learner's unrelated spell at the same alias");
            helper.m_177412_();
        } finally {
            cleanup(learner.player);
            if (owner != null) {
                cleanup(owner.player);
            }
        }
    }

    /**
     * Deletes the saved spell, rebuilds the alias table through ironSlots and saves a replacement
     * that takes over the freed alias index; the equipped book still names the deleted UUID, so
     * quick-casting it must be refused.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeIronQuickCastRejectsDeletedAndRecycledBookAlias(GameTestHelper helper) throws IOException {
        Fixture fixture = fixture(helper);
        try {
            SpellBookService.store(fixture.player).delete(fixture.saved.id());
            SpellBookService.ironSlots(fixture.player);
            SpellDefinition replacement = new SpellDefinition(
                UUID.randomUUID(),
                "Replacement",
                1,
                8,
                new JsonObject(),
                fixture.saved.actions()
            );
            SpellBookService.store(fixture.player).save(replacement);
            helper.m_246336_(
                SpellBookService.ironSlots(fixture.player).indexOf(replacement.id()) == fixture.spell.slot(),
                "The new saved spell must reuse the deleted native alias while the old book keeps its original UUID"
            );

            Utils.serverSideInitiateQuickCast(fixture.player, 0);

            assertRejected(helper, fixture,
                "A stale book entry must not become an unrelated replacement spell");
            // Checked separately because assertRejected only looks at the deleted spell's UUID,
            // not at the replacement's.
            helper.m_246336_(SpellBookService.cooldownRemaining(fixture.player, replacement.id()) == 0,
                "Rejected stale entries must not put the replacement spell on cooldown");
            helper.m_177412_();
        } finally {
            cleanup(fixture.player);
        }
    }

    /**
     * Preparation succeeds with the book equipped, then the Curios slot is emptied before
     * castSpell and onServerCastComplete are driven by hand, so execution must notice the missing
     * book and leave mana at 100 with no cooldown.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeIronCastRejectsBookUnequippedBetweenPreparationAndExecution(GameTestHelper helper) throws IOException {
        Fixture fixture = fixture(helper);
        try {
            Utils.serverSideInitiateCast(fixture.player);
            assertNativeStarted(helper, fixture, "normal cast packet before unequip");
            equip(fixture.player, ItemStack.f_41583_);
            MagicData magic = MagicData.getPlayerMagicData(fixture.player);

            fixture.spell.castSpell(
                fixture.player.m_9236_(), 1, fixture.player, CastSource.SPELLBOOK, true);
            fixture.spell.onServerCastComplete(
                fixture.player.m_9236_(), 1, fixture.player, magic, false);

            assertRejected(helper, fixture,
                "Removing the selected book must prevent the prepared cast from spending or running");
            helper.m_177412_();
        } finally {
            cleanup(fixture.player);
        }
    }

    /**
     * Sets the base cooldown reduction attribute to 1.5 so Iron's effective cooldown differs from
     * the saved definition's; the snapshot must then hold ten remaining of ten total ticks, as the
     * message states, instead of twenty.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 15)
    public static void nativeIronCooldownSnapshotUsesActualEffectiveAttributeDuration(GameTestHelper helper)
        throws IOException {
        Fixture fixture = fixture(helper);
        try {
            Objects.requireNonNull(fixture.player.m_21051_(AttributeRegistry.COOLDOWN_REDUCTION.get()))
                .m_22100_(1.5);

            Utils.serverSideInitiateCast(fixture.player);
            assertNativeStarted(helper, fixture, "native cooldown HUD");
            // No custom cooldown entry may exist while the cast is only prepared; it may appear
            // only after finishNative has executed the spell.
            helper.m_246336_(SpellBookService.cooldownSnapshot(fixture.player).isEmpty(),
                "Native preparation must not flash a cooldown before successful execution");
            finishNative(helper, fixture);

            helper.m_246336_(SpellBookService.cooldownSnapshot(fixture.player).equals(List.of(
                    new SpellCooldownState(fixture.saved.id(), 10, 10))),
                "Native HUD cooldown must retain Iron's effective ten-tick duration, not the JSON's twenty ticks");

            // A second cast while the cooldown runs must be refused before preparation, leaving
            // the same single snapshot entry instead of restarting or replacing it.
            Utils.serverSideInitiateCast(fixture.player);
            helper.m_246336_(!MagicData.getPlayerMagicData(fixture.player).isCasting()
                    && SpellBookService.cooldownSnapshot(fixture.player).equals(List.of(
                    new SpellCooldownState(fixture.saved.id(), 10, 10))),
                "A native cooldown rejection must not reset or replace the current overlay");
            helper.m_177412_();
        } finally {
            cleanup(fixture.player);
        }
    }

    /**
     * A second spell is inscribed into entry 1 of a copy of the original book, Iron's wheel is
     * pinned to entry 0, and the requested UUID is cast directly. The test then checks that
     * neither the editor's equipped spell nor the wheel moved, and that throttle, cooldown,
     * equipment and mana rules also bind the UUID route, partly in three delayed steps.
     */
    @GameTest(templateNamespace = "jalletix", m_177046_ = "empty", m_177042_ = 25)
    public static void requestedUuidUsesNativeManaEquipmentAndCooldownWithoutChangingEitherSelection(GameTestHelper helper)
        throws IOException {
        Fixture original = fixture(helper);
        try {
            // Makes the original the editor's equipped spell so the later checks can show a UUID
            // cast leaves it in place.
            SpellBookService.equip(original.player, original.saved.id());
            SpellDefinition requested = new SpellDefinition(
                UUID.randomUUID(),
                "Separate hotkey",
                1,
                8,
                new JsonObject(),
                List.of(JsonParser.parseString(
                    "{\"type\":\"wait\",\"seconds\":0.4}"
                ).getAsJsonObject())
            );
            SpellBookService.store(original.player).save(requested);
            // Container id 2 and inscription index 1 put the requested spell into the book's
            // second entry, beside the original spell at entry 0.
            InscriptionTableMenu menu = new InscriptionTableMenu(
                2, original.player.m_150109_(), ContainerLevelAccess.f_39287_);
            menu.getSpellBookSlot().m_5852_(original.book.m_41777_());
            menu.getScrollSlot().m_5852_(CustomSpellScroll.create(requested));
            // The menu is made the player's open container only while inscribing and the inventory
            // menu is put back right after, as in fixture.
            original.player.f_36096_ = menu;
            menu.doInscription(1);
            ItemStack book = menu.getSpellBookSlot().m_7993_().m_41777_();
            original.player.f_36096_ = original.player.f_36095_;
            equip(original.player, book);
            // The carrier comes from the requested spell's alias index, which the next check
            // expects to match the book's second entry.
            CarrierSpell carrier = IronsCompat.carrier(
                SpellBookService.ironSlots(original.player).indexOf(requested.id()));
            helper.m_246336_(
                BookBindings.matches(book, original.player.m_20148_(), carrier.slot(), requested.id()),
                "The requested saved UUID must be inscribed into the second slot of the actual equipped book");
            // Points Iron's wheel at the first entry, so a UUID cast that changed it would show in
            // the check after the cast.
            MagicData.getPlayerMagicData(original.player).getSyncedData().setSpellSelection(
                new SpellSelection(Curios.SPELLBOOK_SLOT, 0));
            SpellSelectionManager selection = new SpellSelectionManager(original.player);
            helper.m_246336_(selection.getSelectedSpellData().getSpell().equals(original.spell),
                "Iron's own selected spell must begin on the first entry");

            helper.m_246336_(SpellBookService.cast(original.player, requested.id()) == 1,
                "A UUID request must initiate the requested inscribed spell through Iron's native lifecycle");
            // Reuses the same player and book but with the requested spell and its carrier, so the
            // shared assertions inspect the second entry.
            Fixture requestedFixture = new Fixture(original.player, requested, carrier, book);
            assertNativeStarted(helper, requestedFixture, "UUID hotkey");
            helper.m_246336_(original.saved.id().equals(SpellBookService.equipped(original.player))
                    && new SpellSelectionManager(original.player)
                        .getSelectedSpellData().getSpell().equals(original.spell),
                "A UUID hotkey must preserve both the editor selection and Iron's wheel selection");

            finishNative(helper, requestedFixture);
            // Called right after the UUID cast completed, so the selected-spell route must be held
            // back by the shared throttle and return 0.
            helper.m_246336_(SpellBookService.cast(original.player) == 0,
                "Native UUID casting and the selected-spell shortcut must share the packet throttle");

            // Three ticks later the requested spell is on cooldown: a repeat must return 0 and
            // mana stays at 80, the value left by the single charged cast.
            after(helper, original.player, 3, false, () -> {
                helper.m_246336_(SpellBookService.cast(original.player, requested.id()) == 0,
                    "The direct UUID route must enforce the saved spell's cooldown after native completion");
                helper.m_246336_(MagicData.getPlayerMagicData(original.player).getMana() == 80,
                    "Rejected cooldown requests must not consume additional native mana");
            });
            // With the book removed, even the original saved spell must not cast by UUID.
            after(helper, original.player, 6, false, () -> {
                equip(original.player, ItemStack.f_41583_);
                helper.m_246336_(SpellBookService.cast(original.player, original.saved.id()) == 0,
                    "A UUID hotkey must not cast a saved but unequipped Iron spell");
            });
            // Final step and the only one marked successful, so it ends the test and cleans up;
            // mana 19 is one below the twenty this spell costs, so the cast is refused without
            // charging, casting or cooling down.
            after(helper, original.player, 9, true, () -> {
                equip(original.player, book);
                MagicData magic = MagicData.getPlayerMagicData(original.player);
                magic.setMana(19);
                helper.m_246336_(SpellBookService.cast(original.player, original.saved.id()) == 0
                        && !magic.isCasting() && magic.getMana() == 19,
                    "The UUID route must obey Iron's twenty-mana requirement");
                helper.m_246336_(original.saved.id().equals(SpellBookService.equipped(original.player))
                        && SpellBookService.cooldownRemaining(original.player, original.saved.id()) == 0,
                    "Rejected UUID requests must preserve selection and leave the uncast spell off cooldown");
            });
        } catch (IOException | RuntimeException | Error exception) {
            // No finally here: on the normal path the delayed steps still need the player and
            // after() cleans it up, so only a failure before scheduling cleans up at once.
            cleanup(original.player);
            throw exception;
        }
    }

    /**
     * Schedules the assertions delay ticks later. Cleanup runs when the assertions throw or when
     * this is the final successful step; an intermediate step that passes leaves the player alive
     * for the later steps.
     */
    private static void after(GameTestHelper helper, RecordingPlayer player, long delay,
        boolean successful, Runnable assertions) {
        helper.m_177306_(delay, () -> {
            boolean completed = false;
            try {
                assertions.run();
                if (successful) {
                    helper.m_177412_();
                }
                // Set only once the assertions and the optional success call have returned, so the
                // finally block can tell a failure from a pass.
                completed = true;
            } finally {
                if (!completed || successful) {
                    cleanup(player);
                }
            }
        });
    }

    /**
     * Rejection means nothing happened: not casting, mana still at the fixture's 100, and neither
     * Iron's cooldown for the carrier nor the custom cooldown for the saved UUID set. The message
     * appends the live state and the last notice.
     */
    private static void assertRejected(GameTestHelper helper, Fixture fixture, String message) {
        MagicData magic = MagicData.getPlayerMagicData(fixture.player);
        helper.m_246336_(!magic.isCasting()
                && magic.getMana() == 100
                && !magic.getPlayerCooldowns().isOnCooldown(fixture.spell)
                && SpellBookService.cooldownRemaining(fixture.player, fixture.saved.id()) == 0,
            message + "; casting=" + magic.isCasting() + ", mana=" + magic.getMana() + ", notice="
                + fixture.player.notice);
    }

    /**
     * Writes the stack straight into slot 0 of the player's Curios spellbook handler; the tests
     * pass ItemStack.f_41583_ to unequip. Throws if the Curios inventory or that handler is
     * absent.
     */
    private static void equip(RecordingPlayer player, ItemStack book) {
        CuriosApi.getCuriosInventory(player).resolve()
            .orElseThrow().getStacksHandler("spellbook").orElseThrow()
            .getStacks().setStackInSlot(0, book);
    }

    /**
     * Checks preparation only. The first assertion reports notice, the fixture book's binding and
     * the native slot when casting did not start. The second requires Iron to have recorded the
     * carrier's spell id, the Curios spellbook slot and a casting item bound to this player,
     * carrier slot and saved UUID.
     */
    private static void assertNativeStarted(GameTestHelper helper, Fixture fixture, String path) {
        MagicData magic = MagicData.getPlayerMagicData(fixture.player);
        helper.m_246336_(magic.isCasting(),
            "Iron's " + path + " must start the owned equipped spell; notice="
                + fixture.player.notice + ", equippedBinding=" + BookBindings.matches(
                    fixture.book, fixture.player.m_20148_(), fixture.spell.slot(), fixture.saved.id())
                + ", nativeSlot=" + magic.getCastingEquipmentSlot());
        helper.m_246336_(magic.getCastingSpellId().equals(fixture.spell.getSpellId())
                && magic.getCastingEquipmentSlot().equals(Curios.SPELLBOOK_SLOT)
                && BookBindings.matches(magic.getPlayerCastingItem(), fixture.player.m_20148_(),
                    fixture.spell.slot(), fixture.saved.id()),
            "The native request must retain the resolved owned book and its selected carrier");
        // Mana must still be 100 here; the twenty-point charge belongs to execution and is checked
        // in finishNative.
        helper.m_246336_(magic.getMana() == 100,
            "Native preparation must not charge mana before execution");
    }

    /**
     * Drives the rest of Iron's lifecycle by calling castSpell at level 1 from the spellbook
     * source, then onServerCastComplete with the cancel flag false. Success means mana went from
     * 100 to 80 and both Iron's cooldown and the custom cooldown are running.
     */
    private static void finishNative(GameTestHelper helper, Fixture fixture) {
        MagicData magic = MagicData.getPlayerMagicData(fixture.player);
        fixture.spell.castSpell(
            fixture.player.m_9236_(), 1, fixture.player, CastSource.SPELLBOOK, true);
        fixture.spell.onServerCastComplete(
            fixture.player.m_9236_(), 1, fixture.player, magic, false);

        helper.m_246336_(magic.getMana() == 80
            && magic.getPlayerCooldowns().isOnCooldown(fixture.spell)
            && SpellBookService.cooldownRemaining(fixture.player, fixture.saved.id()) > 0,
            "Native execution must charge exactly twenty mana and both cooldown views"
                + " after packet initiation");
    }

    /**
     * Builds a fake player with a random UUID and a name from its first eight characters, puts it
     * at a fixed spot in the test area, and inscribes a one-action spell that waits 0.2 seconds
     * into a fresh Iron's book at entry 0.
     */
    private static Fixture fixture(GameTestHelper helper) throws IOException {
        UUID id = UUID.randomUUID();
        RecordingPlayer player = new RecordingPlayer(helper.m_177100_(),
            new GameProfile(id, "Native_" + id.toString().substring(0, 8)));
        player.m_143403_(GameType.SURVIVAL);
        player.m_146884_(helper.m_177227_(new Vec3(8.5D, 2.0D, 16.5D)));
        player.m_20242_(true);
        player.m_146922_(-90F);
        player.m_146926_(0F);
        try {
            SpellDefinition source = new SpellDefinition(UUID.randomUUID(), "Native packet",
                1, 8, new JsonObject(), List.of(JsonParser.parseString(
                    "{\"type\":\"wait\",\"seconds\":0.2}").getAsJsonObject()));
            ItemStack book = new ItemStack(ItemRegistry.IRON_SPELL_BOOK.get());
            ((SpellBook) book.m_41720_()).initializeSpellContainer(book);
            InscriptionTableMenu menu = new InscriptionTableMenu(
                1, player.m_150109_(), ContainerLevelAccess.f_39287_);
            menu.getSpellBookSlot().m_5852_(book);
            menu.getScrollSlot().m_5852_(CustomSpellScroll.create(source));
            player.f_36096_ = menu;
            menu.doInscription(0);
            // The inscription stores its own saved definition, which is read back as the store's
            // first entry and treated as the spell just inscribed.
            SpellDefinition saved = SpellBookService.store(player).list().get(0);
            // The carrier is the Iron's spell at that saved UUID's index in the alias table.
            CarrierSpell spell = IronsCompat.carrier(SpellBookService.ironSlots(player).indexOf(saved.id()));
            ItemStack inscribed = menu.getSpellBookSlot().m_7993_().m_41777_();
            equip(player, inscribed);
            player.f_36096_ = player.f_36095_;
            // Mana of 100 is the baseline that every mana check in these tests compares against.
            MagicData.getPlayerMagicData(player).setMana(100);
            return new Fixture(player, saved, spell, inscribed);
        } catch (IOException | RuntimeException | Error exception) {
            // Removes the partly built player before rethrowing, since no caller holds it yet.
            cleanup(player);
            throw exception;
        }
    }

    /**
     * Undoes what a fixture or test created: running custom casts, Iron's casting state, the
     * service's per-player state, the open menu and every saved spell. It then calls ironSlots
     * again so the alias table is rebuilt from the empty store, and discards the player in finally
     * even if the store fails.
     */
    private static void cleanup(RecordingPlayer player) {
        SpellRuntime.cancelAll(player);
        MagicData.getPlayerMagicData(player).resetCastingState();
        SpellBookService.forget(player);
        player.f_36096_ = player.f_36095_;
        try {
            PlayerSpellStore store = SpellBookService.store(player);
            for (SpellDefinition spell : store.list()) {
                store.delete(spell.id());
            }
            SpellBookService.ironSlots(player);
        } catch (IOException exception) {
            // Wrapped as unchecked so finally blocks and scheduled steps can call cleanup without
            // declaring IOException.
            throw new IllegalStateException("Could not clean native cast fixture", exception);
        } finally {
            player.m_146870_();
        }
    }

    /**
     * One prepared case: the player, the saved definition produced by inscription, the carrier at
     * its alias, and the inscribed book stack that was equipped.
     */
    private record Fixture(
        RecordingPlayer player, SpellDefinition saved, CarrierSpell spell, ItemStack book) {}

    private static final class RecordingPlayer extends FakePlayer {
        /**
         * Last message text received; tests clear it before casting so diagnostics show only text
         * from that cast.
         */
        private String notice = "";

        private RecordingPlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * Keeps only the plain string of each incoming message, replacing the previous one,
         * without calling the superclass.
         */
        @Override
        public void m_5661_(Component message, boolean overlay) {
            this.notice = message.getString();
        }
    }
}
