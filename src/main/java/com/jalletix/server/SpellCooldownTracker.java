/*
 * Tracks cast cooldowns per player in memory. timers maps player to spell to an end tick and
 * total, libraries holds the player's current saved ids in store order, and activeRecipients marks
 * players whose last send contained running timers. Snapshots list only ids present in the
 * library, so rememberOwned must have been called with the current saved list for timers to
 * appear. start clamps and records a timer; synchronize and correction build HUD lists and
 * maintain the recipient flag; prune, forget and clear release state.
 */
package com.jalletix.server;

import com.jalletix.custom.PlayerSpellStore;
import com.jalletix.network.SpellCooldownState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Server-owned, per-player cast timers and their authoritative HUD library. */
final class SpellCooldownTracker {
	private final Map<UUID, Map<UUID, Timer>> timers = new HashMap<>();
	private final Map<UUID, List<UUID>> libraries = new HashMap<>();
	/**
	 * A player in this set gets exactly one empty list from correction after their timers end.
	 */
	private final Set<UUID> activeRecipients = new HashSet<>();

	void rememberOwned(UUID playerId, List<UUID> saved) {
		// Rejects more than MAX_SPELLS, null or duplicate ids before any state changes.
		if (saved.size() > PlayerSpellStore.MAX_SPELLS || saved.stream().anyMatch(Objects::isNull)
				|| new HashSet<>(saved).size() != saved.size())
			throw new IllegalArgumentException("A cooldown library must contain at most ten unique saved spell IDs");
		libraries.put(playerId, List.copyOf(saved));
		Map<UUID, Timer> owned = timers.get(playerId);
		if (owned != null) {
			// retainAll against the saved list drops the timers of deleted spells while keeping
			// those of spells still owned.
			owned.keySet().retainAll(saved); // A deleted saved entry must immediately lose its timer.
			if (owned.isEmpty()) timers.remove(playerId);
		}
	}

	void start(UUID playerId, UUID spellId, long cooldownTicks, long startTime) {
		// Clamped to 1–72000 ticks, so 0 becomes 1 and 100000 becomes 72000, and the total always
		// fits an int.
		long total = Math.max(1, Math.min(72_000, cooldownTicks));
		Map<UUID, Timer> owned = timers.computeIfAbsent(playerId, ignored -> new HashMap<>());
		List<UUID> saved = libraries.getOrDefault(playerId, List.of());
		// Expired timers and timers for spells no longer in the library are removed first; an
		// existing timer for the same spell is then overwritten.
		owned.entrySet().removeIf(timer -> timer.getValue().end <= startTime || !saved.contains(timer.getKey()));
		owned.put(spellId, new Timer(startTime + total, (int) total));
	}

	long remaining(UUID playerId, UUID spellId, long now) {
		Timer timer = timers.getOrDefault(playerId, Map.of()).get(spellId);
		// A timer ending at 137 with total 37 gives 26 at tick 111. The min caps a clock read
		// earlier than the start at the total, and the max turns an ended timer into 0.
		return timer == null ? 0 : Math.max(0, Math.min(timer.total, timer.end - now));
	}

	List<SpellCooldownState> snapshot(UUID playerId, long now) {
		Map<UUID, Timer> owned = timers.getOrDefault(playerId, Map.of());
		// Order follows the library, and a timer whose id is not in the library is left out.
		return libraries.getOrDefault(playerId, List.of()).stream()
				.filter(owned::containsKey)
				.filter(id -> remaining(playerId, id, now) > 0)
				.map(id -> new SpellCooldownState(id, (int) remaining(playerId, id, now), owned.get(id).total))
				.toList();
	}

	/** Returns the full snapshot and records whether the player has active entries. */
	List<SpellCooldownState> synchronize(UUID playerId, long now) {
		List<SpellCooldownState> snapshot = snapshot(playerId, now);
		if (snapshot.isEmpty()) activeRecipients.remove(playerId);
		else activeRecipients.add(playerId);
		return snapshot;
	}

	/**
	 * Returns the current snapshot while timers run, then a single empty list once
	 * they have all ended; otherwise nothing, so idle players are not resent state.
	 */
	Optional<List<SpellCooldownState>> correction(UUID playerId, long now) {
		List<SpellCooldownState> snapshot = snapshot(playerId, now);
		if (!snapshot.isEmpty()) {
			activeRecipients.add(playerId);
			return Optional.of(snapshot);
		}
		// remove returns true only once, so a single empty list follows the last running timer.
		return activeRecipients.remove(playerId) ? Optional.of(List.of()) : Optional.empty();
	}

	void prune(long now) {
		// Removes ended timers, then players left with no timers; libraries are untouched.
		timers.values().forEach(owned -> owned.values().removeIf(timer -> timer.end <= now));
		timers.values().removeIf(Map::isEmpty);
	}

	void forget(UUID playerId) {
		// Timers are kept, so cooldowns still apply after the player reconnects.
		libraries.remove(playerId);
		activeRecipients.remove(playerId);
	}

	void clear() {
		timers.clear();
		libraries.clear();
		activeRecipients.clear();
	}

	private record Timer(long end, int total) {
	}
}
