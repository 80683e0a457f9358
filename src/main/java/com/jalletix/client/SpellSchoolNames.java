/*
 * Turns an authored school string into a display name. When the irons_spellbooks mod is loaded it
 * defers to IronsSchools; otherwise it matches a fixed list of names.
 */
package com.jalletix.client;

import com.jalletix.compat.irons.IronsSchools;

import java.util.Locale;

import net.minecraftforge.fml.ModList;

final class SpellSchoolNames {
    private SpellSchoolNames() {
    }

    static String displayName(String authored) {
        if (ModList.get().isLoaded("irons_spellbooks")) {
            return IronsSchools.resolve(authored).getDisplayName().getString();
        }
        // Example: " irons_spellbooks:Fire " trims and lowercases to "irons_spellbooks:fire",
        // loses its prefix and yields "Fire"; any unmatched name, including "none", yields
        // "General".
        String name = authored.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith("irons_spellbooks:")) name = name.substring("irons_spellbooks:".length());
        return switch (name) {
            case "fire" -> "Fire";
            case "ice" -> "Ice";
            case "lightning" -> "Lightning";
            case "holy" -> "Holy";
            case "ender" -> "Ender";
            case "blood" -> "Blood";
            case "evocation" -> "Evocation";
            case "nature" -> "Nature";
            case "eldritch" -> "Eldritch";
            default -> "General";
        };
    }
}
