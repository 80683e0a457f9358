/*
 * Handles the server side of the spell book. Each client request (open, save, delete, equip, cast,
 * export) first passes a per-player, per-operation tick throttle. It then reads the player's spell
 * store from disk, applies the change and answers through sync, which resends the book, the
 * equipped id and the cooldowns, plus the slot layout when irons_spellbooks is loaded. Casting
 * without that mod runs in two steps: prepare validates the saved spell, caster state, cooldown
 * and aim into a PreparedCast, then executePrepared rechecks live state, launches the action and
 * starts the cooldown. Two static maps hold cooldowns and request times for every player until
 * forget or clear releases them.
 */
package com.jalletix.server;

import com.jalletix.JalleTix;
import com.jalletix.compat.irons.IronsCompat;
import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.network.SpellCooldownState;
import com.jalletix.network.SpellNetwork;
import com.jalletix.spell.CustomSpellAction;
import com.jalletix.spell.SpellContext;
import com.jalletix.spell.SpellDamage;
import com.jalletix.spell.SpellMath;
import com.jalletix.spell.SpellRuntime;
import com.whatever.actioncore.event.ActionCoreTickEventMethods;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

public final class SpellBookService {
	/**
	 * Shared by every player; each start, remaining and snapshot call passes the same server clock
	 * read, so stored end ticks and current ticks are comparable.
	 */
	private static final SpellCooldownTracker COOLDOWNS = new SpellCooldownTracker();
	/**
	 * Player id to operation name to the tick of the last accepted request; only allow reads or
	 * writes it, and entries persist until forget or clear.
	 */
	private static final Map<UUID, Map<String, Long>> REQUESTS = new HashMap<>();

	private SpellBookService() {
	}

	/**
	 * A fresh store is built on every call from the world directory, the player id and the profile
	 * name, so every operation rereads the saved spells instead of caching them.
	 */
	public static PlayerSpellStore store(ServerPlayer player) {
		return new PlayerSpellStore(player.f_8924_.m_129843_(LevelResource.f_78182_), player.m_20148_(),
				player.m_36316_().getName());
	}

	public static UUID equipped(ServerPlayer player) {
		return SpellBookSavedData.get(player.f_8924_).equipped(player.m_20148_());
	}

	/**
	 * Open is throttled to once per 5 ticks; a throttled open is dropped silently, whereas save,
	 * delete and equip send a notice.
	 */
	public static void open(ServerPlayer player) {
		if (allow(player, "open", 5))
			sync(player, "", true);
	}

	public static void sync(ServerPlayer player, String message, boolean success) {
		try {
			PlayerSpellStore store = store(player);
			List<SpellDefinition> definitions = store.list();
			// Must run before the cooldowns are synced: it narrows the tracker's library to the
			// ids just read and drops timers of deleted spells. It throws IllegalArgumentException
			// on too many, null or duplicate ids, which the catch below turns into an empty book.
			rememberOwned(player, definitions);
			var data = SpellBookSavedData.get(player.f_8924_);
			var equipped = data.equipped(player.m_20148_());
			// An equipped id that no longer names a saved spell is cleared, so the client is never
			// sent a dangling selection; the equipped id is reread below for this reason.
			if (equipped != null && definitions.stream().noneMatch(spell -> spell.id().equals(equipped))) {
				data.equip(player.m_20148_(), null);
			}
			String warnings = store.warnings().isEmpty() ? "" : String.join("; ", store.warnings());
			// With message "Saved X" and warnings ["a", "b"] this gives "Saved X · a; b"; with an
			// empty message it gives just "a; b", and with no warnings only the message.
			String finalMessage = message
					+ (warnings.isEmpty() ? "" : (message.isEmpty() ? "" : " · ") + warnings);
			SpellNetwork.sendBook(player, definitions, data.equipped(player.m_20148_()), finalMessage, success);
			syncCooldowns(player);
			if (ModList.get().isLoaded("irons_spellbooks"))
				IronsCompat.sync(player, definitions, slots(player, definitions));
		} catch (IOException | IllegalArgumentException exception) {
			JalleTix.LOGGER.warn("Could not read spell book for {}", player.m_20148_(), exception);
			SpellNetwork.sendBook(player, List.of(), null,
					"Could not read spell book: " + exception.getMessage(), false);
			// Tracker forget drops only the HUD library and recipient flag, so running gameplay
			// timers survive a failed read and still block casts.
			COOLDOWNS.forget(player.m_20148_());
			SpellNetwork.sendCooldowns(player, List.of());
			if (ModList.get().isLoaded("irons_spellbooks"))
				IronsCompat.sync(player, List.of(), Collections.nCopies(IronsCompat.SLOT_COUNT, null));
		}
	}

	public static void save(ServerPlayer player, String json) {
		// allow records a time only when it accepts, so with a 4-tick minimum a save accepted at
		// tick 100 blocks saves at 101–103 and allows one at 104.
		if (!allow(player, "save", 4)) {
			SpellNetwork.sendNotice(player, "Please wait a moment before saving again.");
			return;
		}
		try {
			// Both parsing and storing may throw IllegalArgumentException; its message is passed
			// to the client as the rejection reason.
			SpellDefinition spell = SpellDefinition.fromJson(json);
			store(player).save(spell);
			sync(player, "Saved " + spell.name(), true);
		} catch (IOException | IllegalArgumentException exception) {
			sync(player, "Save rejected: " + exception.getMessage(), false);
		}
	}

	public static void delete(ServerPlayer player, UUID id) {
		if (!allow(player, "delete", 4)) {
			SpellNetwork.sendNotice(player, "Please wait a moment before deleting again.");
			return;
		}
		try {
			// A false result means the id was not in the store; the sync still refreshes the
			// client so its stale entry disappears.
			if (!store(player).delete(id)) {
				sync(player, "This spell no longer exists.", false);
				return;
			}
			var data = SpellBookSavedData.get(player.f_8924_);
			if (id.equals(data.equipped(player.m_20148_())))
				data.equip(player.m_20148_(), null);
			// The sync also calls rememberOwned, which removes the deleted spell's cooldown timer
			// at once.
			sync(player, "Spell deleted. A slot is available.", true);
		} catch (IOException | IllegalArgumentException exception) {
			sync(player, "Delete failed: " + exception.getMessage(), false);
		}
	}

	public static void equip(ServerPlayer player, UUID id) {
		if (!allow(player, "equip", 4)) {
			SpellNetwork.sendNotice(player, "Please wait a moment before equipping again.");
			return;
		}
		try {
			// Equipping needs a saved spell with at least one action; the equipped slot changes
			// only after both checks pass.
			SpellDefinition spell = store(player).find(id)
					.orElseThrow(() -> new IllegalArgumentException("Save this spell before equipping it."));
			if (spell.actions().isEmpty())
				throw new IllegalArgumentException("Add at least one action first.");
			SpellBookSavedData.get(player.f_8924_).equip(player.m_20148_(), id);
			sync(player, "Equipped " + spell.name(), true);
		} catch (IOException | IllegalArgumentException exception) {
			sync(player, "Equip failed: " + exception.getMessage(), false);
		}
	}

	public static int cast(ServerPlayer player) {
		// A null equipped id is reported to the player by the overload below.
		return cast(player, SpellBookSavedData.get(player.f_8924_).equipped(player.m_20148_()));
	}

	public static int cast(ServerPlayer player, UUID id) {
		// Casts are throttled to once per 2 ticks; a throttled cast or a caster failing the state
		// checks returns 0 without a message.
		if (!allow(player, "cast", 2) || !player.m_6084_() || player.m_5833_() || player.m_213877_())
			return 0;
		if (id == null) {
			tell(player, "Open the spell book and equip a spell first.");
			return 0;
		}
		if (ModList.get().isLoaded("irons_spellbooks")) {
			// With Iron's installed, casting is delegated to its integration.
			return IronsCompat.castEquipped(player, id) ? 1 : 0;
		}
		try {
			PreparedCast prepared = prepare(player, id);
			// Seconds are converted to ticks and rounded up, so 0.26 s at 20 ticks per second
			// becomes ceil(5.2) = 6; the tracker later clamps the result to 1–72000 ticks.
			long cooldown = (long) Math.ceil(prepared.spell().cooldownSeconds() * SpellMath.TICKS_PER_SECOND);
			return executePrepared(player, prepared, cooldown) ? 1 : 0;
		} catch (IOException | IllegalArgumentException exception) {
			tell(player, "Cannot cast: " + exception.getMessage());
		} catch (RuntimeException exception) {
			// A malformed graph must never take the sender or server thread down with it.
			JalleTix.LOGGER.warn("Custom spell failed to start for {}", player.m_20148_(), exception);
			tell(player, "Spell cancelled: " + exception.getMessage());
		}
		// Reached only after one of the catches has reported the failure.
		return 0;
	}

	/** One owned, re-read graph whose gameplay is bound to the selected target. */
	public static final class PreparedCast {
		/**
		 * Fixed at construction; executePrepared and preparedTargetValid read the fields directly.
		 */
		private final SpellDefinition spell;
		/**
		 * Computed once from the spell, deciding whether preparedTargetValid also checks the
		 * target entity and range.
		 */
		private final boolean requiresTargetUnit;
		/**
		 * Replaced, not mutated, by useDamageProfile.
		 */
		private SpellContext context;
		private final Vec3 hitOffset;
		/**
		 * Set by executePrepared just before launch, making each PreparedCast single-use.
		 */
		private boolean executed;

		private PreparedCast(SpellDefinition spell, SpellContext context, Vec3 hitOffset) {
			this.spell = spell;
			this.context = context;
			this.hitOffset = hitOffset;
			this.requiresTargetUnit = SpellTargeting.requiresTargetUnit(spell);
		}

		public SpellDefinition spell() { return spell; }
		public SpellContext context() { return context; }
		public void useDamageProfile(SpellDamage.Profile profile) {
			// A damage profile can be attached once and only before execution; any later call
			// throws IllegalStateException.
			if (executed || context.damageProfile() != null)
				throw new IllegalStateException("Spell damage has already been prepared");
			context = context.withDamageProfile(profile);
		}
	}

	/**
	 * Validates the saved spell, caster state, cooldown and aim before a cast.
	 */
	public static PreparedCast prepare(ServerPlayer player, UUID id) throws IOException {
		// The list is reread and the library refreshed so a spell deleted since the last sync
		// loses its timer before the cooldown check.
		List<SpellDefinition> saved = store(player).list();
		rememberOwned(player, saved);
		SpellDefinition spell = saved.stream()
				.filter(candidate -> candidate.id().equals(id)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Saved spell is missing. Open the spell book."));
		if (!player.m_6084_() || player.m_5833_() || player.m_213877_() || !SpellRuntime.canCast(player))
			throw new IllegalArgumentException("Cannot cast right now.");
		long remaining = cooldownRemaining(player, id);
		// Remaining ticks are shown in seconds with one decimal: 26 ticks gives "ready in 1.3s".
		if (remaining > 0)
			throw new IllegalArgumentException(spell.name() + " ready in "
					+ String.format(Locale.ROOT, "%.1f", remaining / 20.0) + "s");
		if (spell.actions().isEmpty()) throw new IllegalArgumentException("This spell has no actions.");
		SpellTargeting.Aim aim = SpellTargeting.resolve(player, spell);
		Vec3 focus = aim.point();
		// The aimed point is reduced to its block position for the loaded and world-border checks.
		BlockPos blockTarget = BlockPos.m_274446_(focus);
		// The aimed point must be loaded and inside the world border.
		if (!player.m_284548_().m_46805_(blockTarget)
				|| !player.m_284548_().m_6857_().m_61937_(blockTarget))
			throw new IllegalArgumentException("Aim at a loaded area within the world border.");
		// Each prepared cast gets a fresh random UUID in its context; the hit offset is kept for
		// the later target recheck.
		return new PreparedCast(spell, new SpellContext(player, player.m_284548_(), focus,
				aim.direction(), UUID.randomUUID(), null, aim.entity()), aim.hitOffset());
	}

	/** Revalidate selection and live state immediately before charging and launch. */
	public static boolean executePrepared(ServerPlayer player, PreparedCast prepared, long cooldown) {
		// The caster object and level must still match the prepared context, so a cast prepared in
		// another level or for another player object is refused. A used instance or an active
		// cooldown also fails, which stops a replay from restarting a timer.
		if (prepared.executed || prepared.context.caster() != player
				|| prepared.context.level() != player.m_284548_()
				|| !player.m_6084_() || player.m_5833_() || player.m_213877_() || !SpellRuntime.canCast(player)
				|| cooldownRemaining(player, prepared.spell.id()) > 0) return false;
		if (!preparedTargetValid(player, prepared)) return false;
		// Marked before launch, so the instance cannot be replayed even if the launch throws.
		prepared.executed = true;
		ActionCoreTickEventMethods.execute(player, new CustomSpellAction(prepared.context, prepared.spell));
		// The cooldown starts only after the action is handed off, timed on the same clock that
		// cooldownRemaining reads.
		long start = player.f_8924_.m_129783_().m_46467_();
		COOLDOWNS.start(player.m_20148_(), prepared.spell.id(), cooldown, start);
		// Sends the full snapshot and marks the player so tickCooldowns later sends one empty
		// correction.
		syncCooldowns(player);
		tell(player, "Cast " + prepared.spell.name());
		return true;
	}

	public static boolean preparedTargetValid(ServerPlayer player, PreparedCast prepared) {
		// The loaded-target check applies to every spell; the entity, range and hit-offset check
		// applies only when requiresTargetUnit is set.
		if (prepared == null || prepared.context.caster() != player
				|| prepared.context.level() != player.m_284548_()
				|| !SpellTargeting.loaded(player.m_284548_(), prepared.context.target())) return false;
		return !prepared.requiresTargetUnit || SpellTargeting.targetValid(player,
				prepared.context.targetEntity(), prepared.spell.rangeBlocks(), prepared.hitOffset);
	}

	public static long cooldownRemaining(ServerPlayer player, UUID id) {
		// Returns 0 when the player has no timer for this spell.
		return COOLDOWNS.remaining(player.m_20148_(), id, player.f_8924_.m_129783_().m_46467_());
	}

	/** Authoritative HUD state, measured on the overworld game clock. */
	public static List<SpellCooldownState> cooldownSnapshot(ServerPlayer player) {
		return COOLDOWNS.snapshot(player.m_20148_(),
				player.f_8924_.m_129783_().m_46467_());
	}

	private static void rememberOwned(ServerPlayer player, List<SpellDefinition> definitions) {
		COOLDOWNS.rememberOwned(player.m_20148_(), definitions.stream().map(SpellDefinition::id).toList());
	}

	private static void syncCooldowns(ServerPlayer player) {
		// A nonempty send marks the player for a later empty correction once the timers end.
		SpellNetwork.sendCooldowns(player, COOLDOWNS.synchronize(player.m_20148_(),
				player.f_8924_.m_129783_().m_46467_()));
	}

	/**
	 * Pruning runs first so ended timers are gone before each online player's correction. A player
	 * gets the snapshot while timers run, one empty list after they end, and nothing when idle.
	 */
	static void tickCooldowns(MinecraftServer server) {
		long now = server.m_129783_().m_46467_();
		COOLDOWNS.prune(now);
		for (ServerPlayer player : server.m_6846_().m_11314_())
			COOLDOWNS.correction(player.m_20148_(), now)
					.ifPresent(snapshot -> SpellNetwork.sendCooldowns(player, snapshot));
	}

	public static List<UUID> ironSlots(ServerPlayer player) throws IOException {
		return slots(player, store(player).list());
	}

	private static List<UUID> slots(ServerPlayer player, List<SpellDefinition> saved) {
		// The saved ids are passed in store order and the saved data maps them to slots.
		return SpellBookSavedData.get(player.f_8924_).slots(player.m_20148_(),
				saved.stream().map(SpellDefinition::id).toList());
	}

	public static Optional<SpellDefinition> ironSpell(ServerPlayer player, int slot) throws IOException {
		// An out-of-range slot yields empty instead of an index exception; a slot holding a null
		// id matches no spell and also yields empty.
		if (slot < 0 || slot >= IronsCompat.SLOT_COUNT) return Optional.empty();
		List<SpellDefinition> saved = store(player).list();
		UUID id = slots(player, saved).get(slot);
		return saved.stream().filter(spell -> spell.id().equals(id)).findFirst();
	}

	/**
	 * Imports a copy of the snapshot into the player's spell book.
	 */
	public static SpellDefinition importSpell(ServerPlayer player, SpellDefinition snapshot)
			throws IOException {
		// The returned copy, not the snapshot, is what the message names and the caller receives.
		SpellDefinition imported = store(player).importCopy(snapshot);
		sync(player, "Learned " + imported.name(), true);
		return imported;
	}

	public static int exportScroll(ServerPlayer player, UUID id) {
		// Export is throttled to once per 10 ticks and refused silently when throttled.
		if (!allow(player, "export", 10)) return 0;
		if (!ModList.get().isLoaded("irons_spellbooks")) {
			tell(player, "Install Iron's Spells 'n Spellbooks to export scrolls.");
			return 0;
		}
		return IronsCompat.exportScroll(player, id);
	}

	private static boolean allow(ServerPlayer player, String operation, int minimumTicks) {
		long now = player.f_8924_.m_129783_().m_46467_();
		Map<String, Long> times = REQUESTS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
		Long previous = times.get(operation);
		// The now >= previous test lets a request through when the clock reads earlier than the
		// stored tick, and the stored tick is then reset. With previous 100 and a minimum of 4,
		// tick 103 is refused and 104 accepted.
		if (previous != null && now >= previous && now - previous < minimumTicks) return false;
		times.put(operation, now);
		return true;
	}

	private static void tell(ServerPlayer player, String message) {
		player.m_5661_(Component.m_237113_(message), true);
	}

	/**
	 * Throttle times and the HUD library are dropped, but cooldown timers stay so reconnecting
	 * cannot skip an active cooldown.
	 */
	public static void forget(ServerPlayer player) {
		REQUESTS.remove(player.m_20148_());
		COOLDOWNS.forget(player.m_20148_());
	}

	/**
	 * Unlike forget, this also wipes every running timer.
	 */
	public static void clear() {
		COOLDOWNS.clear();
		REQUESTS.clear();
	}
}
