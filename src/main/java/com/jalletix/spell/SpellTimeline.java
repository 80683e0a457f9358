/*
 * Counts ticks for one cast; advance pre-increments, so its first call returns 1.
 */
package com.jalletix.spell;

final class SpellTimeline {
    private int elapsed;

    int advance() {
        return ++elapsed;
    }

    int elapsed() {
        return elapsed;
    }
}
