/*
 * Two immutable records, one of shared spell settings and one of a visual effect's settings, held
 * in a class that cannot be instantiated.
 */
package com.jalletix.config;

public final class SpellSettings {
    public record Common(boolean enabled, double cooldownSeconds, double castRangeBlocks,
            double spellPower, int abilityLevel, boolean affectPlayers) {}
    public record Effect(String model, float scale, boolean fullBright, String animation,
            double lifespanSeconds, double fadeSeconds, double yOffset) {}
    private SpellSettings() {}
}
