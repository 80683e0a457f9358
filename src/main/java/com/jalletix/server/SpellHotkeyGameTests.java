/*
 * Game tests that drive SpellBookService's hotkey casting with a saved spell given by UUID, on
 * fake players placed in an empty structure next to a floating cow. Each test saves spells to a
 * player's store, equips one, casts, and checks the return code (1 ran, 0 rejected), the cow's
 * health, cooldowns and the equipped id. Later checks are scheduled a few ticks ahead so they see
 * how cooldown and the shared request throttle have changed. Every exit path ends in cleanup,
 * which clears stored spells, equip state and runtime state and then discards the fake player, so
 * runs do not leak into each other.
 */
package com.jalletix.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.spell.SpellRuntime;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class SpellHotkeyGameTests {
    private SpellHotkeyGameTests() {
    }

    /**
     * Ticks: 0 casts requested (7 damage, cow 100 to 93) and then selected in the same tick, which
     * is throttled; 3 retries requested (on its cooldown) and then selected, which the rejected
     * request throttles again; 6 casts selected (3 damage, 93 to 90).
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void chosenUuidPreservesSelectionAndSharesCastThrottleAndCooldown(GameTestHelper helper) throws IOException {
        ServerPlayer player = player(helper);
        // The cow stands one block along x from the player at x 8.5, inside the radius-3
        // forEachNearby area. It is given 100 max health and 100 current health so each cast's
        // damage can be read as an exact drop.
        Cow target = helper.m_177326_(EntityType.f_20557_, new Vec3(9.5D, 2.0D, 16.5D));
        target.m_20242_(true);
        Objects.requireNonNull(target.m_21051_(Attributes.f_22276_)).m_22100_(100.0D);
        Objects.requireNonNull(target.m_21051_(Attributes.f_22278_)).m_22100_(1.0D);
        target.m_21153_(100.0F);
        SpellDefinition selected = spell("Selected", 3);
        SpellDefinition requested = spell("Requested", 7);
        try {
            SpellBookService.store(player).save(selected);
            SpellBookService.store(player).save(requested);
            // Selection is written straight into saved data, so the test does not depend on any
            // equip path in SpellBookService.
            SpellBookSavedData.get(player.f_8924_).equip(player.m_20148_(), selected.id());
            int result = SpellBookService.cast(player, requested.id());
            helper.m_246336_(selected.id().equals(SpellBookService.equipped(player)),
                    "Casting a requested UUID must never replace the player's selected spell");
            // When irons_spellbooks is loaded, the request must be rejected with no damage and no
            // cooldown. The test then finishes at once, since the later standalone checks do not
            // apply.
            if (ModList.get().isLoaded("irons_spellbooks")) {
                helper.m_246336_(result == 0 && target.m_21223_() == 100.0F
                                && SpellBookService.cooldownRemaining(player, requested.id()) == 0L,
                        "With Iron installed, a UUID hotkey must require an inscribed equipped book");
                cleanup(player);
                helper.m_177412_();
                return;
            }
            // 93 = 100 - 7 proves the requested graph ran and the selected 3-damage graph did not.
            helper.m_246336_(result == 1 && target.m_21223_() == 93.0F,
                    "Standalone casting must execute the requested saved graph, not the selected graph");
            helper.m_246336_(SpellBookService.cooldownRemaining(player, requested.id()) > 0L
                            && SpellBookService.cooldownRemaining(player, selected.id()) == 0L,
                    "Only the graph that actually ran receives a cooldown");
            // Same tick as the first cast, so a 0 with health still 93 shows the selected-spell
            // path was blocked by the throttle the UUID cast had just started.
            helper.m_246336_(SpellBookService.cast(player) == 0 && target.m_21223_() == 93.0F,
                    "The selected-spell shortcut and UUID shortcut must share the same two-tick throttle");
            // finish is false, so the player is cleaned up here only if an assertion throws; the
            // tick-6 check still needs the stored spells.
            after(helper, player, 3L, false, () -> {
                helper.m_246336_(SpellBookService.cast(player, requested.id()) == 0,
                        "A requested spell must still obey its own cooldown after the packet throttle expires");
                helper.m_246336_(SpellBookService.cast(player) == 0,
                        "Even rejected UUID requests must share the selected-spell request throttle");
            });
            // 90 = 93 - 3: the selected spell runs once the throttle restarted at tick 3 has run
            // out.
            after(helper, player, 6L, true, () -> {
                helper.m_246336_(SpellBookService.cast(player) == 1 && target.m_21223_() == 90.0F,
                        "The original selection must remain usable after the shared request throttle expires");
                helper.m_246336_(selected.id().equals(SpellBookService.equipped(player)),
                        "Successful casts and cooldown rejection must preserve selection");
            });
        } catch (IOException | RuntimeException | Error failure) {
            cleanup(player);
            throw failure;
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void chosenUuidRejectsMissingForeignAndSpectatorRequests(GameTestHelper helper) throws IOException {
        // Two players: owner's store holds the foreign spell, so the sender's request names a UUID
        // that exists but not in the sender's own store.
        ServerPlayer player = player(helper);
        ServerPlayer owner = player(helper);
        SpellDefinition own = spell("Own", 1);
        SpellDefinition foreign = spell("Foreign", 7);
        try {
            SpellBookService.store(player).save(own);
            SpellBookService.store(owner).save(foreign);
            SpellBookSavedData.get(player.f_8924_).equip(player.m_20148_(), own.id());
            // Its own spell is equipped, so a 1 here would mean the unknown UUID fell back to the
            // selection.
            helper.m_246336_(SpellBookService.cast(player, UUID.randomUUID()) == 0,
                    "A missing UUID must not fall back to the selected spell");
            // Cleanup runs here only on failure, because the tick-6 task still needs both players
            // and their spells.
            helper.m_177306_(3L, () -> {
                boolean passed = false;
                try {
                    helper.m_246336_(SpellBookService.cast(player, foreign.id()) == 0,
                            "The sender cannot cast a UUID stored under another player's directory");
                    helper.m_246336_(SpellBookService.cooldownRemaining(owner, foreign.id()) == 0L,
                            "A foreign request must not spend the owner's cooldown");
                    passed = true;
                } finally {
                    // passed stays false when an assertion throws, so both players are cleaned up
                    // before the test fails.
                    if (!passed) {
                        cleanup(player);
                        cleanup(owner);
                    }
                }
            });
            // Switching to spectator comes after the other checks so the earlier rejections are
            // caused only by the foreign or missing UUID.
            helper.m_177306_(6L, () -> {
                try {
                    player.m_143403_(GameType.SPECTATOR);
                    helper.m_246336_(SpellBookService.cast(player, own.id()) == 0,
                            "A spectator cannot use a direct UUID request to bypass normal casting restrictions");
                    helper.m_246336_(own.id().equals(SpellBookService.equipped(player))
                                    && SpellBookService.cooldownRemaining(player, own.id()) == 0L
                                    && SpellBookService.cooldownRemaining(player, foreign.id()) == 0L,
                            "Rejected requests must preserve selection and all relevant cooldowns");
                    helper.m_177412_();
                } finally {
                    // The last scheduled task always cleans up both players, whether the
                    // assertions pass or throw.
                    cleanup(player);
                    cleanup(owner);
                }
            });
        } catch (IOException | RuntimeException | Error failure) {
            cleanup(player);
            cleanup(owner);
            throw failure;
        }
    }

    /**
     * Each spell damages enemies within radius 3 of the caster by the given amount and gets a
     * fresh random UUID, so spells never collide across tests.
     */
    private static SpellDefinition spell(String name, int damage) {
        JsonObject action = JsonParser.parseString("""
{"type":"forEachNearby","position":"caster","radius":3,"filter":"enemies",
 "actions":[{"type":"damage","amount":1}]}
""").getAsJsonObject();
        // Overwrites the placeholder amount of 1 in the parsed template with the requested damage.
        action.getAsJsonArray("actions").get(0).getAsJsonObject().addProperty("amount", damage);
        return new SpellDefinition(UUID.randomUUID(), name, 1.0D, 8.0D, new JsonObject(), List.of(action));
    }

    /**
     * Each call makes a fake player with a random profile id, named "Key_" plus the first 8
     * characters of that id, so two players in one test are distinct. It starts in survival at
     * (8.5, 2, 16.5) relative to the test structure, facing yaw -90 with pitch 0.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(id, "Key_" + id.toString().substring(0, 8)));
        player.m_143403_(GameType.SURVIVAL);
        player.m_146884_(helper.m_177227_(new Vec3(8.5D, 2.0D, 16.5D)));
        player.m_20242_(true);
        player.m_146922_(-90.0F);
        player.m_146926_(0.0F);
        return player;
    }

    /**
     * Schedules the assertions after the given number of ticks. With finish the test succeeds and
     * the player is always cleaned up; otherwise cleanup happens only if the assertions throw.
     */
    private static void after(GameTestHelper helper, ServerPlayer player, long ticks, boolean finish, Runnable assertions) {
        helper.m_177306_(ticks, () -> {
            boolean passed = false;
            try {
                assertions.run();
                if (finish) {
                    helper.m_177412_();
                }
                passed = true;
            } finally {
                if (!passed || finish) {
                    cleanup(player);
                }
            }
        });
    }

    /**
     * Resets every piece of per-player state a test may have touched, in order: running spells,
     * SpellBookService's memory of the player, the equipped id (set to null), then every stored
     * spell.
     */
    private static void cleanup(ServerPlayer player) {
        SpellRuntime.cancelAll(player);
        SpellBookService.forget(player);
        SpellBookSavedData.get(player.f_8924_).equip(player.m_20148_(), null);
        try {
            PlayerSpellStore store = SpellBookService.store(player);
            for (SpellDefinition spell : store.list()) {
                store.delete(spell.id());
            }
            // ironSlots is called after the store is emptied and its result is unused.
            SpellBookService.ironSlots(player);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not clean hotkey test spells", failure);
        } finally {
            // In finally so the fake player is discarded even when deleting spells fails; the
            // IOException is rethrown as IllegalStateException so callers need not declare it.
            player.m_146870_();
        }
    }
}
