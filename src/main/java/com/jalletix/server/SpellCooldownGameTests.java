/*
 * Game tests that drive SpellBookService with fake players in an empty template and check cooldown
 * behaviour through its public methods. The first test executes a prepared cast with an explicit
 * 37-tick duration, then checks the snapshot, isolation from another player and replay rejection.
 * At tick 11 it checks that forgetting and resyncing the player keeps the timer, and at tick 40
 * that the timer has expired. The second test checks that deleting a spell clears its timer and
 * that a new spell does not inherit it. Every fixture uses random ids and is removed by cleanup.
 */
package com.jalletix.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.network.SpellCooldownState;
import com.jalletix.spell.SpellRuntime;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for spell cooldown tracking; each cleans up its fake players and saved spells. */
@GameTestHolder("jalletix")
@PrefixGameTestTemplate(false)
public final class SpellCooldownGameTests {
	private SpellCooldownGameTests() {
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 55)
	public static void authoritativeCooldownSnapshotTracksEffectiveDurationRejectionAndReconnect(
			GameTestHelper helper) throws IOException {
		ServerPlayer player = player(helper);
		ServerPlayer otherPlayer = player(helper);
		SpellDefinition spell = spell();
		// Failures during setup are cleaned up by the outer catch; on the normal path cleanup is
		// deferred to the scheduled callbacks.
		try {
			SpellBookService.store(player).save(spell);
			SpellBookService.PreparedCast prepared = SpellBookService.prepare(player, spell.id());
			// Preparation alone must not start a timer; only executePrepared does.
			helper.m_246336_(SpellBookService.cooldownSnapshot(player).isEmpty(),
					"Preparing a cast must not create a HUD cooldown");

			// The HUD must use the supplied effective duration, not the saved default.
			helper.m_246336_(SpellBookService.executePrepared(player, prepared, 37),
					"Fixture must successfully execute the graph");
			// Checked in the tick of execution, so remaining equals the total: (id, 37, 37).
			helper.m_246336_(SpellBookService.cooldownSnapshot(player).equals(List.of(
					new SpellCooldownState(spell.id(), 37, 37))),
					"The HUD must use the supplied effective 37-tick duration, not the saved ten-second default");
			helper.m_246336_(SpellBookService.cooldownSnapshot(otherPlayer).isEmpty(),
					"A cooldown snapshot must never include another owner");
			// The same PreparedCast is already marked executed, so the 900-tick call must fail and
			// leave the 37-tick timer in place.
			helper.m_277053_(SpellBookService.executePrepared(player, prepared, 900),
					"Replaying a used cast must be rejected");
			helper.m_246336_(SpellBookService.cooldownSnapshot(player).equals(List.of(
					new SpellCooldownState(spell.id(), 37, 37))),
					"Rejected casts must not restart or replace a HUD cooldown");

			helper.m_177306_(11, () -> {
				// Cleanup happens here only if this callback fails before the 40-tick callback
				// takes over.
				boolean handedOff = false;
				try {
					long remaining = SpellBookService.cooldownRemaining(player, spell.id());
					// 37 ticks minus the 11 elapsed leaves 26.
					helper.m_246336_(remaining == 26,
							"The server must count down the original cast timer");
					// Forget empties the HUD library but keeps the timer; the sync then rebuilds
					// the library from the store, giving (26, 37).
					SpellBookService.forget(player);
					helper.m_246336_(SpellBookService.cooldownSnapshot(player).isEmpty(),
							"Logout must release the cached HUD library");
					helper.m_246336_(SpellBookService.cooldownRemaining(player, spell.id()) == remaining,
							"Logout must preserve the gameplay cooldown");
					SpellBookService.sync(player, "", true);
					helper.m_246336_(SpellBookService.cooldownSnapshot(player).equals(List.of(
							new SpellCooldownState(spell.id(), 26, 37))),
							"Login/book sync must restore the remaining timer and its unchanged original total");
					boolean blocked;
					try {
						// Prepare must throw IllegalArgumentException because the cooldown is
						// still active.
						SpellBookService.prepare(player, spell.id());
						blocked = false;
					} catch (IllegalArgumentException ignored) {
						blocked = true;
					}
					if (!blocked) helper.m_177284_("A reconnect must not bypass the active cooldown");
					handedOff = true;
				} catch (IOException exception) {
					// The scheduled lambda cannot throw checked exceptions, so the IOException is
					// wrapped.
					throw new IllegalStateException(exception);
				} finally {
					if (!handedOff) {
						cleanup(player);
						cleanup(otherPlayer);
					}
				}
			});
			// By tick 40 the 37-tick timer has ended, so remaining is 0 and the snapshot is empty.
			helper.m_177306_(40, () -> {
				try {
					helper.m_246336_(SpellBookService.cooldownRemaining(player, spell.id()) == 0
							&& SpellBookService.cooldownSnapshot(player).isEmpty(),
							"Completed cooldowns must disappear from the full HUD snapshot");
					// Success is declared only after the assertions; cleanup still runs in the
					// finally block.
					helper.m_177412_();
				} finally {
					cleanup(player);
					cleanup(otherPlayer);
				}
			});
		} catch (IOException | RuntimeException | Error exception) {
			cleanup(player);
			cleanup(otherPlayer);
			throw exception;
		}
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 15)
	public static void deletingSavedSpellClearsItsOverlayWithoutTransferringItToAnotherUuid(
			GameTestHelper helper) throws IOException {
		ServerPlayer player = player(helper);
		try {
			SpellDefinition original = spell();
			SpellBookService.store(player).save(original);
			helper.m_246336_(SpellBookService.executePrepared(player,
					SpellBookService.prepare(player, original.id()), 200),
					"Fixture must start the original cooldown");

			// The first delete for this player passes the throttle, and its sync calls
			// rememberOwned, which removes the 200-tick timer.
			SpellBookService.delete(player, original.id());
			SpellDefinition replacement = spell();
			SpellBookService.store(player).save(replacement);
			SpellBookService.sync(player, "", true);
			// The replacement has a new random id, so it has no timer.
			helper.m_246336_(SpellBookService.cooldownSnapshot(player).isEmpty()
					&& SpellBookService.cooldownRemaining(player, replacement.id()) == 0,
					"A deleted entry must clear immediately and its replacement must not inherit the old overlay");
			helper.m_177412_();
		} finally {
			cleanup(player);
		}
	}

	private static SpellDefinition spell() {
		// One "wait" action keeps the actions list nonempty, which prepare and equip require.
		return new SpellDefinition(UUID.randomUUID(), "HUD timer", 10, 8, new JsonObject(),
				List.of(JsonParser.parseString("{\"type\":\"wait\",\"seconds\":0.2}").getAsJsonObject()));
	}

	private static ServerPlayer player(GameTestHelper helper) {
		UUID id = UUID.randomUUID();
		// A random profile id gives each fake player its own store, throttle entries and tracker
		// entries; the name uses the first 8 characters of that id.
		ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
				new GameProfile(id, "HUD_" + id.toString().substring(0, 8)));
		player.m_143403_(GameType.SURVIVAL);
		// Fixed position and rotation values relative to the test structure make aim resolution
		// repeatable.
		player.m_146884_(helper.m_177227_(new Vec3(8.5, 2, 16.5)));
		player.m_20242_(true);
		player.m_146922_(-90);
		player.m_146926_(0);
		return player;
	}

	private static void cleanup(ServerPlayer player) {
		// Cancels running actions, drops tracker and throttle state, deletes every stored spell
		// and rereads the slots against the now-empty list, discarding the result. The final call
		// in the finally block runs even if the store fails.
		SpellRuntime.cancelAll(player);
		SpellBookService.forget(player);
		try {
			PlayerSpellStore store = SpellBookService.store(player);
			for (SpellDefinition spell : store.list()) store.delete(spell.id());
			SpellBookService.ironSlots(player);
		} catch (IOException exception) {
			throw new IllegalStateException("Could not clean cooldown fixture", exception);
		} finally {
			player.m_146870_();
		}
	}
}
