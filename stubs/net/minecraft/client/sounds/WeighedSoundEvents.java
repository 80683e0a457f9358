// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** A sound event: its sounds, one picked by weight on each play. */
public class WeighedSoundEvents implements Weighted<Sound> {
    private final List<Weighted<Sound>> list = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
    }

    /** getWeight: the sum of its sounds' weights (0 with no sounds). */
    @Override
    public int m_7789_() {
        int weight = 0;
        for (Weighted<Sound> entry : list) weight += entry.m_7789_();
        return weight;
    }

    /** getSound(random): a sound picked by weight, or null with none. */
    @Override
    public Sound m_6776_(RandomSource random) {
        int total = m_7789_();
        if (list.isEmpty() || total == 0) return null;
        int pick = random.m_188503_(total);
        for (Weighted<Sound> entry : list) {
            pick -= entry.m_7789_();
            if (pick < 0) return entry.m_6776_(random);
        }
        return null;
    }

    /** addSound */
    public void m_120451_(Weighted<Sound> sound) { list.add(sound); }
}
