/*
 * Game tests check two things: that spell-book slot and equip data survive saving and reloading,
 * and that prepared casts run once, only for their owner, with the captured graph. The first two
 * tests build SpellBookSavedData records in memory or by hand, write them to NBT and load them
 * back. The last two spawn fake players and a cow, save a damage spell through SpellBookService,
 * prepare it and execute it, then judge the result by the cow's health and by the cooldowns. Each
 * fake player must pass through cleanup, either directly or through the after scheduler, so that
 * its saved spells, equip state and runtime tasks do not leak into later tests.
 */
package com.jalletix.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.SpellRuntime;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class SpellBookIntegrationGameTests {
    private SpellBookIntegrationGameTests() {
    }

    /**
     * Slots [removed, first, second] are listed first, then [second, first], so slot 0 goes vacant
     * while first and second keep slots 1 and 2; the test expects that gap to survive a reload and
     * a reordered listing.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 10)
    public static void savedBookRoundTripPreservesSparseAliasesAndEquippedSpells(GameTestHelper helper) {
        UUID firstOwner = UUID.randomUUID();
        UUID secondOwner = UUID.randomUUID();
        UUID removed = UUID.randomUUID();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        SpellBookSavedData data = new SpellBookSavedData();
        data.slots(firstOwner, List.of(removed, first, second));
        List<UUID> before = data.slots(firstOwner, List.of(second, first));
        data.equip(firstOwner, first);
        data.slots(secondOwner, List.of(other));
        data.equip(secondOwner, other);

        // Writing into a fresh CompoundTag and loading from it is the same round trip the world
        // save performs.
        SpellBookSavedData loaded = SpellBookSavedData.load(data.m_7176_(new CompoundTag()));
        helper.m_246336_(before.equals(loaded.slots(firstOwner, List.of(first, second))),
                "Reload and a new listing order must retain aliases, including the vacant first slot");
        helper.m_246336_(first.equals(loaded.equipped(firstOwner)),
                "Equipped UUID must survive world reload");
        helper.m_246336_(other.equals(loaded.equipped(secondOwner)),
                "Another player's equipped UUID must remain separate");

        UUID replacement = UUID.randomUUID();
        // The new spell is expected to fill the vacant slot 0 rather than be appended, leaving
        // first at 1 and second at 2.
        List<UUID> replaced = loaded.slots(firstOwner, List.of(second, replacement, first));
        helper.m_246336_(replacement.equals(replaced.get(0)) && first.equals(replaced.get(1))
                        && second.equals(replaced.get(2)),
                "A new learned spell fills the vacant alias without changing existing spellbooks");
        loaded.equip(firstOwner, null);
        SpellBookSavedData twice = SpellBookSavedData.load(loaded.m_7176_(new CompoundTag()));
        helper.m_246336_(twice.equipped(firstOwner) == null && other.equals(twice.equipped(secondOwner)),
                "Clearing one player's equipped selection must not affect the other player");
        helper.m_246336_(replaced.equals(twice.slots(firstOwner, List.of(first, replacement, second))),
                "The replacement binding must survive a second save and reload");
        helper.m_177412_();
    }

    /**
     * Traced through load: slot 0 takes first; the second slot-0 entry is skipped because 0 is
     * occupied; slot 2 with first is skipped because first is already bound; -1 and 10 fail the
     * range check; the missing and string-typed indices fail the int-type check; slot 5 takes
     * third; slot 7 holds an ID that is absent from the saved list; the slot-3 entry has no spell.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 10)
    public static void malformedPersistedSlotsCannotOverwriteValidAliases(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        UUID third = UUID.randomUUID();
        UUID fourth = UUID.randomUUID();
        ListTag values = new ListTag();
        values.add(slot(0, first));
        values.add(slot(0, second));
        values.add(slot(2, first));
        values.add(slot(-1, fourth));
        values.add(slot(10, fourth));
        CompoundTag missingIndex = new CompoundTag();
        missingIndex.m_128362_("spell", third);
        values.add(missingIndex);
        CompoundTag wrongIndexType = new CompoundTag();
        wrongIndexType.m_128359_("slot", "0");
        wrongIndexType.m_128362_("spell", fourth);
        values.add(wrongIndexType);
        values.add(slot(5, third));
        values.add(slot(7, UUID.randomUUID())); // Valid alias, but the backing file was deleted.
        CompoundTag missingSpell = new CompoundTag();
        missingSpell.m_128405_("slot", 3);
        values.add(missingSpell);

        CompoundTag player = new CompoundTag();
        player.m_128362_("owner", owner);
        player.m_128365_("slots", values);
        ListTag players = new ListTag();
        players.add(player);
        CompoundTag root = new CompoundTag();
        // Only "ironSlots" is written, so load finds no "players" list and the equipped map stays
        // empty.
        root.m_128365_("ironSlots", players);

        SpellBookSavedData loaded = SpellBookSavedData.load(root);
        // Expected result [first, second, fourth, null, null, third, null...]: the unbound second
        // and fourth fill the lowest vacant slots, 1 and 2, and the stale slot-7 ID is dropped
        // because it is not in the saved list.
        List<UUID> repaired = loaded.slots(owner, List.of(first, second, third, fourth));
        helper.m_246336_(first.equals(repaired.get(0)), "Duplicate or malformed indices must not overwrite the first valid slot binding");
        helper.m_246336_(third.equals(repaired.get(5)), "Unrelated valid sparse slots must remain in place");
        helper.m_246336_(second.equals(repaired.get(1)) && fourth.equals(repaired.get(2)),
                "Unbound saved spells must be recovered into vacant slots exactly once");
        helper.m_246336_(repaired.get(7) == null && repaired.size() == 10,
                "Stale IDs and out-of-range indices must not survive reconciliation");
        SpellBookSavedData reloaded = SpellBookSavedData.load(loaded.m_7176_(new CompoundTag()));
        // The saved list is passed in reverse order to show that the bindings do not follow
        // listing order.
        helper.m_246336_(repaired.equals(reloaded.slots(owner, List.of(fourth, third, second, first))),
                "Repaired bindings must remain stable after being saved");
        helper.m_177412_();
    }

    /**
     * The spell deals 7, so the cow goes from 100 to 93. The file is then edited to deal 40, and
     * the fresh cast after the cooldown brings the cow to 93 - 40 = 53. The test only succeeds
     * inside the 24-tick callback.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void preparedCastIsSideEffectFreeCapturesItsGraphAndCannotReplayAfterCooldown(
            GameTestHelper helper) throws IOException {
        ServerPlayer caster = caster(helper);
        Cow target = target(helper);
        try {
            PlayerSpellStore store = SpellBookService.store(caster);
            SpellDefinition original = damageSpell(UUID.randomUUID(), "Captured spell", 7);
            store.save(original);
            SpellBookSavedData.get(caster.f_8924_).equip(caster.m_20148_(), original.id());
            int alias = SpellBookService.ironSlots(caster).indexOf(original.id());
            helper.m_246336_(alias >= 0 && SpellBookService.ironSpell(caster, alias).orElseThrow().id().equals(original.id()),
                    "The native alias and equipped spell must resolve to one saved UUID");

            SpellBookService.PreparedCast prepared = SpellBookService.prepare(caster, original.id());
            health(helper, target, 100.0F, "Preparing a spell must not execute damage");
            helper.m_246336_(SpellBookService.cooldownRemaining(caster, original.id()) == 0L,
                    "Preparing must not begin a cooldown");
            // A task keyed by the cast's context ID would mean the cast had already been
            // scheduled.
            helper.m_277053_(ActionCoreTickEventMethods.isTaskActive(caster,
                    "jalletix:" + prepared.context().castId()),
                    "Preparing must not create an ActionCore timer");

            // The same UUID is saved with a new name and amount, standing for an edit made between
            // preparing and executing.
            store.save(damageSpell(original.id(), "Renamed after preparing", 40));
            helper.m_246336_(SpellBookService.executePrepared(caster, prepared, 8L),
                    "The prepared graph should cast once");
            health(helper, target, 93.0F, "Execution must use the captured graph, not the edited file");
            helper.m_277053_(SpellBookService.executePrepared(caster, prepared, 8L),
                    "The same prepared token cannot execute twice");

            UUID aliased = SpellBookService.ironSpell(caster, alias).orElseThrow().id();
            // Preparing again while the cooldown is running must throw IllegalArgumentException,
            // even when the UUID is reached through its slot alias.
            rejected(helper, () -> SpellBookService.prepare(caster, aliased),
                    "Aliases and renamed files must share the saved UUID cooldown");
            helper.m_246336_(SpellBookService.cooldownRemaining(caster, original.id()) > 0L,
                    "Successful execution must begin the integration's supplied cooldown");

            // At 12 ticks the 8-tick cooldown passed to executePrepared has run out. This callback
            // does not finish the test, so on success the player is kept alive for the 24-tick
            // check.
            after(helper, caster, 12L, false, () -> {
                helper.m_246336_(SpellBookService.cooldownRemaining(caster, original.id()) == 0L,
                        "The integration's eight-tick cooldown should now have expired");
                helper.m_277053_(SpellBookService.executePrepared(caster, prepared, 8L),
                        "An already-used token must remain unusable after its cooldown expires");
                health(helper, target, 93.0F, "A stale token must not cause delayed replay damage");
                SpellBookService.PreparedCast fresh = SpellBookService.prepare(caster, original.id());
                helper.m_246336_(SpellBookService.executePrepared(caster, fresh, 8L),
                        "A new preparation may cast after cooldown");
                health(helper, target, 53.0F, "A fresh preparation must use the newly saved graph");
            });

            after(helper, caster, 24L, true, () ->
                    health(helper, target, 53.0F, "No failed preparation or replay attempt may queue an extra cast"));
        } catch (IOException | RuntimeException | Error failure) {
            cleanup(caster);
            throw failure;
        }
    }

    /**
     * The other player is also a real ServerPlayer, so ownership has to be checked against the
     * caller's identity and not merely against whether a player was supplied.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 15)
    public static void preparedCastCannotBeExecutedByADifferentPlayer(GameTestHelper helper) throws IOException {
        ServerPlayer owner = caster(helper);
        ServerPlayer other = caster(helper);
        Cow target = target(helper);
        try {
            SpellDefinition original = damageSpell(UUID.randomUUID(), "Owned spell", 7);
            SpellBookService.store(owner).save(original);
            SpellBookService.PreparedCast prepared = SpellBookService.prepare(owner, original.id());
            helper.m_277053_(SpellBookService.executePrepared(other, prepared, 20L),
                    "A prepared cast is bound to the requesting ServerPlayer, not a client-supplied owner");
            health(helper, target, 100.0F, "A rejected foreign execution must not deal damage");
            helper.m_246336_(SpellBookService.cooldownRemaining(owner, original.id()) == 0L
                            && SpellBookService.cooldownRemaining(other, original.id()) == 0L,
                    "A foreign execution attempt must not charge either player's cooldown");
            // Executing successfully afterwards shows that the rejected foreign attempt did not
            // use up the token.
            helper.m_246336_(SpellBookService.executePrepared(owner, prepared, 20L),
                    "A foreign caller must not consume the owner's prepared cast");
            health(helper, target, 93.0F, "Only the authorized owner may start the prepared graph");
            helper.m_177412_();
        } finally {
            cleanup(owner);
            cleanup(other);
        }
    }

    /**
     * The index is written as an int tag and the spell as a UUID, matching what
     * SpellBookSavedData.load accepts.
     */
    private static CompoundTag slot(int index, UUID spell) {
        CompoundTag value = new CompoundTag();
        value.m_128405_("slot", index);
        value.m_128362_("spell", spell);
        return value;
    }

    /**
     * The JSON template deals 1; the damage entry is then overwritten with the requested amount,
     * so each caller sets the damage without editing the text. The forEachNearby radius of 3
     * reaches the cow placed one block from the caster.
     */
    private static SpellDefinition damageSpell(UUID id, String name, int amount) {
        JsonObject nearby = JsonParser.parseString("""
                {"type":"forEachNearby","position":"caster","radius":3,"filter":"enemies",
                  "actions":[{"type":"damage","amount":1}]}
                """).getAsJsonObject();
        nearby.getAsJsonArray("actions").get(0).getAsJsonObject().addProperty("amount", amount);
        JsonObject wait = JsonParser.parseString("""
                {"type":"wait","seconds":0.2}
                """).getAsJsonObject();
        return new SpellDefinition(id, name, 1.0, 8.0, new JsonObject(), List.of(nearby, wait));
    }

    /**
     * Each call uses a random UUID, so every test gets its own spell store and saved-data entries.
     * The name "Book_" plus the first 8 UUID characters comes to 13 characters.
     */
    private static ServerPlayer caster(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        ServerPlayer caster = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(id, "Book_" + id.toString().substring(0, 8)));
        // Relative test coordinates are converted to absolute ones. The caster stands at x 8.5 and
        // the cow at x 9.5, on the same row.
        caster.m_146884_(helper.m_177227_(new Vec3(8.5, 2.0, 16.5)));
        caster.m_20242_(true);
        caster.m_146922_(-90.0F);
        caster.m_146926_(0.0F);
        return caster;
    }

    private static Cow target(GameTestHelper helper) {
        // Two attributes are pinned to 100 and 1.0 and the health is set, so the cow starts at the
        // 100 that the first health checks expect.
        Cow target = helper.m_177326_(EntityType.f_20557_, new Vec3(9.5, 2.0, 16.5));
        target.m_20242_(true);
        target.m_21530_();
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100.0);
        Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(1.0);
        target.m_21153_(100.0F);
        return target;
    }

    private static void health(GameTestHelper helper, Cow target, float expected, String message) {
        // A tolerance of 0.01 absorbs float rounding, and the actual health is added to the
        // message to help diagnose a failure.
        helper.m_246336_(Math.abs(target.m_21223_() - expected) < 0.01,
                message + "; expected health " + expected + ", actual " + target.m_21223_());
    }

    /**
     * Only IllegalArgumentException counts as a rejection; other runtime exceptions propagate and
     * fail the test. A normal return fails it with the given message.
     */
    private static void rejected(GameTestHelper helper, CheckedRunnable action, String message) throws IOException {
        try {
            action.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        helper.m_177284_(message);
    }

    private static void after(GameTestHelper helper, ServerPlayer caster, long delay, boolean finish,
            CheckedRunnable checks) {
        // IOException is wrapped because the scheduled task cannot throw checked exceptions.
        helper.m_177306_(delay, () -> {
            boolean passed = false;
            try {
                checks.run();
                if (finish) {
                    helper.m_177412_();
                }
                passed = true;
            } catch (IOException failure) {
                throw new IllegalStateException("Spell-book test could not access its own saved files", failure);
            } finally {
                // Cleanup runs on the last callback or on any failure. A passing intermediate
                // callback must leave the player in place for later scheduled checks.
                if (finish || !passed) {
                    cleanup(caster);
                }
            }
        });
    }

    private static void cleanup(ServerPlayer caster) {
        // Running casts are cancelled before the spell files are deleted, so no queued task
        // outlives the player's data.
        SpellRuntime.cancelAll(caster);
        SpellBookService.forget(caster);
        SpellBookSavedData.get(caster.f_8924_).equip(caster.m_20148_(), null);
        try {
            PlayerSpellStore store = SpellBookService.store(caster);
            for (SpellDefinition spell : store.list()) {
                store.delete(spell.id());
            }
            // The slot listing is requested again after every spell file has been deleted.
            SpellBookService.ironSlots(caster);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not clean the test player's saved spells", failure);
        } finally {
            // This runs in finally, so the player is processed even if listing or deleting its
            // spells fails.
            caster.m_146870_();
        }
    }

    @FunctionalInterface
    private interface CheckedRunnable {
        void run() throws IOException;
    }
}
