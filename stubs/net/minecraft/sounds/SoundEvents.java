// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** The game's sound events the mod uses. */
public final class SoundEvents {
    /** a vanilla sound (used as a school's cast sound); the stand-in picks evoker cast spell */
    public static final SoundEvent f_271165_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.evoker.cast_spell"));
}
