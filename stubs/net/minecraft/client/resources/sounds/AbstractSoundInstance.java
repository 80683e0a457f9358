// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement so the mod can run here.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound instance with plain fields. */
public abstract class AbstractSoundInstance implements SoundInstance {
    /** sound */
    protected Sound f_119570_;
    protected final ResourceLocation location;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** x */
    protected double f_119575_;
    /** y */
    protected double f_119576_;
    /** z */
    protected double f_119577_;
    /** attenuation */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */
    protected boolean f_119582_;
    protected final RandomSource random;

    /**
     * The source argument is dropped in this stub, while the game's AbstractSoundInstance keeps it
     * as the sound's category.
     */
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.random = random;
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        WeighedSoundEvents events = manager.m_120384_(location);
        // An unknown event leaves the sound null here; the game sets SoundManager's empty sound
        // instead, so getSound is not null there.
        f_119570_ = events == null ? null : events.m_6776_(random);
        return events;
    }

    @Override public ResourceLocation getLocation() { return location; }
    @Override public Sound getSound() { return f_119570_; }
    @Override public double getX() { return f_119575_; }
    @Override public double getY() { return f_119576_; }
    @Override public double getZ() { return f_119577_; }
    @Override public float m_7769_() { return f_119573_; }
    @Override public float m_7783_() { return f_119574_; }
}
