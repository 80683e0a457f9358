/*
 * Sends a positioned sound to clients through SpellNetwork. It does nothing for a null position,
 * zero volume or a position that Wc3Actions reports as not loaded; source and sound go out
 * unparsed, and volume and pitch are narrowed to float.
 */
package com.jalletix.spell;

import com.jalletix.network.SpellNetwork;
import com.jalletix.network.SpellSoundPacket;

import net.minecraft.world.phys.Vec3;

/** Server entry point for server-authored spell sounds. */
public final class PlaySoundAction {
    private PlaySoundAction() {
    }

    public static void execute(SpellContext context, String source, String sound, Vec3 position, double volume, double pitch) {
        if (position == null || volume == 0.0 || !Wc3Actions.isLoaded(context, position)) {
            return;
        }
        SpellNetwork.playSound(context.level(), new SpellSoundPacket(
                source, sound, position.f_82479_, position.f_82480_, position.f_82481_,
                (float) volume, (float) pitch));
    }
}
