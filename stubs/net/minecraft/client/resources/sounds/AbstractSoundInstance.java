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
    protected final SoundSource source;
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
    /** looping */
    protected boolean f_119578_;
    /** delay */
    protected int f_119579_;
    /** attenuation */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */
    protected boolean f_119582_;
    protected final RandomSource random;

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        WeighedSoundEvents events = manager.m_120384_(location);
        f_119570_ = events == null ? null : events.m_6776_(random);
        return events;
    }

    @Override public ResourceLocation getLocation() { return location; }
    @Override public Sound getSound() { return f_119570_; }
    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return f_119578_; }
    @Override public boolean isRelative() { return f_119582_; }
    @Override public int getDelay() { return f_119579_; }
    @Override public float getVolume() { return f_119570_ == null ? f_119573_ : f_119573_ * f_119570_.getVolume().sample(random); }
    @Override public float getPitch() { return f_119570_ == null ? f_119574_ : f_119574_ * f_119570_.getPitch().sample(random); }
    @Override public double getX() { return f_119575_; }
    @Override public double getY() { return f_119576_; }
    @Override public double getZ() { return f_119577_; }
    @Override public SoundInstance.Attenuation getAttenuation() { return f_119580_; }

    @Override
    public String toString() {
        return "sound " + location + " (" + (f_119570_ == null ? "unresolved" : f_119570_.getPath()) + ") " + source
                + " at " + f_119575_ + "," + f_119576_ + "," + f_119577_ + " volume " + f_119573_ + " pitch " + f_119574_
                + (f_119582_ ? " relative" : "") + " " + f_119580_;
    }
}
