package com.jalletix.client;

import java.util.HashSet;
import java.util.Set;

/**
 * Keys held down right now, so one physical press casts at most once. A key can cast again only
 * after its release.
 */
final class SpellHotkeyInput {
    private final Set<Integer> held = new HashSet<>();

    /**
     * Records every press, then reports whether it may cast: only in gameplay and only when the key
     * was not already held.
     */
    boolean press(int key, boolean gameplay) {
        return held.add(key) && gameplay;
    }

    /**
     * A key a screen consumed, for example one that closed the screen, is held without casting, so
     * the press that follows with no screen open does not cast either.
     */
    void fromScreen(int key) {
        held.add(key);
    }

    /** Releases may arrive twice, from the screen and from the input event, so this is idempotent. */
    void release(int key) {
        held.remove(key);
    }

    void clear() {
        held.clear();
    }
}
