// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks): plain replacement so the mod can run here.
package io.redspace.ironsspellbooks.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec2;

/** Client-side layout cache: where each spell bar box sits relative to the bar's anchor point. */
public final class ClientRenderCache {
    /** One entry per spell bar slot, in option order; 22 x 22 boxes at these offsets. */
    public static List<Vec2> relativeSpellBarSlotLocations = new ArrayList<>();

    /** Columns of three boxes growing left and up from the anchor point. */
    public static void generateRelativeLocations(int count) {
        List<Vec2> locations = new ArrayList<>();
        for (int i = 0; i < count; i++) locations.add(new Vec2(-(i / 3 + 1) * 22, -(i % 3 + 1) * 22));
        relativeSpellBarSlotLocations = locations;
    }

    public static void clear() { relativeSpellBarSlotLocations = new ArrayList<>(); }
}
