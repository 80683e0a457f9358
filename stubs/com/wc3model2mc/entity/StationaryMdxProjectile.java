// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.entity;

import com.wc3model2mc.mdx.Wc3Id;
import com.wc3model2mc.mdx.animation.MdxPhase;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * An MDX model effect living in the level: model, scale, facing, owner and its playback state
 * (birth, main and death animations, speed, lifespan and fade). Nothing is rendered. Times are in
 * ticks of the effect's own clock (ticks lived since it was added to the level); the animation
 * speed never changes how long a phase lasts.
 */
public class StationaryMdxProjectile extends Entity {
    private Entity owner;
    private Wc3Id modelId;
    private float modelScale = 1.0F;
    private float horizontalFacingDeg, verticalFacingDeg;

    private int age;
    private int lifespanTicks; // 0: no limit
    private int fadeTicks;     // 0: no fade

    private MdxPhase phase = MdxPhase.MAIN;
    private String animationName = "Stand";
    private boolean animationLooping = true;
    private float animationSpeed = 1.0F;
    private int animationStartTick;

    private int birthTicks;
    private boolean birthToStand;
    private String mainAnimation = "Stand";
    private boolean mainLooping = true;

    private String deathAnimation;
    private int deathTicks;
    private boolean deathOnLifespanEnd;
    private int deathEndTick;

    public StationaryMdxProjectile(EntityType<? extends StationaryMdxProjectile> type, Level level) {
        super(type, level);
    }

    // ---- tick: phases and lifespan ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) {
            return;
        }
        age++;
        if (phase == MdxPhase.BIRTH && birthToStand && age - animationStartTick >= birthTicks) {
            setAnimation(MdxPhase.MAIN, mainAnimation, mainLooping);
        }
        if (phase == MdxPhase.DEATH) {
            if (age >= deathEndTick) {
                m_146870_();
            }
            return;
        }
        if (lifespanTicks > 0 && age >= lifespanTicks) {
            if (deathOnLifespanEnd && hasDeath()) {
                startDeath();
            } else {
                m_146870_();
            }
        }
    }

    private boolean hasDeath() {
        return deathAnimation != null && deathTicks > 0;
    }

    private void startDeath() {
        setAnimation(MdxPhase.DEATH, deathAnimation, false);
        deathEndTick = age + deathTicks;
    }

    private void setAnimation(MdxPhase newPhase, String name, boolean looping) {
        phase = newPhase;
        animationName = name;
        animationLooping = looping;
        animationStartTick = age;
    }

    // ---- configuration (used by MdxEffect) ----

    void setOwner(Entity owner) {
        this.owner = owner;
    }

    void setMdxModel(Wc3Id modelId) {
        this.modelId = modelId;
    }

    void setMdxModelScale(float scale) {
        this.modelScale = scale;
    }

    void setMdxLifespanTicks(int ticks) {
        this.lifespanTicks = Math.max(0, ticks);
    }

    void setMdxFade(int ticks) {
        this.fadeTicks = Math.max(0, ticks);
    }

    /** Birth plays once for the given ticks, then the main animation follows. */
    void configureBirth(String animation, int ticks) {
        birthTicks = Math.max(0, ticks);
        birthToStand = true;
        if (phase != MdxPhase.DEATH) {
            setAnimation(MdxPhase.BIRTH, animation, false);
        }
    }

    /** The main animation loops; a configured birth still plays first. */
    void configureLoop(String animation) {
        mainAnimation = animation;
        mainLooping = true;
        if (phase == MdxPhase.MAIN || (phase == MdxPhase.BIRTH && !birthToStand)) {
            setAnimation(MdxPhase.MAIN, animation, true);
        }
    }

    /** Plays the animation once and holds its last pose; drops any birth and idle loop. */
    void configureOnceAndHold(String animation) {
        birthToStand = false;
        mainAnimation = animation;
        mainLooping = false;
        if (phase != MdxPhase.DEATH) {
            setAnimation(MdxPhase.MAIN, animation, false);
        }
    }

    /** Death plays once for the given ticks when the lifespan ends, then the effect is removed. */
    void configureDeath(String animation, int ticks) {
        deathAnimation = animation;
        deathTicks = Math.max(0, ticks);
        deathOnLifespanEnd = true;
    }

    // ---- API called by the mod ----

    /** getOwner */
    public Entity m_19749_() {
        return owner;
    }

    public Wc3Id getMdxModelId() {
        return modelId;
    }

    public float getMdxModelScale() {
        return modelScale;
    }

    public float getHorizontalFacingDeg() {
        return horizontalFacingDeg;
    }

    public void setHorizontalFacingDeg(float degrees) {
        horizontalFacingDeg = degrees;
    }

    public float getVerticalFacingDeg() {
        return verticalFacingDeg;
    }

    public void setVerticalFacingDeg(float degrees) {
        verticalFacingDeg = degrees;
    }

    public MdxPhase getMdxPhase() {
        return phase;
    }

    public String getMdxAnimationName() {
        return animationName;
    }

    public boolean isMdxAnimationLooping() {
        return animationLooping;
    }

    public void setMdxAnimationLooping(boolean looping) {
        animationLooping = looping;
    }

    public float getMdxAnimationSpeed() {
        return animationSpeed;
    }

    public void setMdxAnimationSpeed(float speed) {
        animationSpeed = speed;
    }

    public int getMdxAnimationStartTick() {
        return animationStartTick;
    }

    public boolean isMdxBirthToStandEnabled() {
        return birthToStand;
    }

    /** Whether a non-looping animation played with playMdxAnimation returns to Stand (drawing only). */
    public void setMdxReturnToStand(boolean returnToStand) {
    }

    /** Switches to the animation, keeping the looping flag; the clock restarts only on a change. */
    public void playMdxAnimation(String animation) {
        if (phase == MdxPhase.DEATH) {
            animationName = animation;
            return;
        }
        boolean changed = !animation.equals(animationName) || phase != MdxPhase.MAIN;
        phase = MdxPhase.MAIN;
        animationName = animation;
        if (changed) {
            animationStartTick = age;
        }
    }

    public void restartMdxAnimation() {
        animationStartTick = age;
    }

    public int getMdxLifespanTicks() {
        return lifespanTicks;
    }

    /** Ticks lived since the effect joined the level, plus the partial tick. */
    public float getMdxLifespanElapsedTicks(float partialTick) {
        return age + partialTick;
    }

    public boolean isMdxFadeEnabled() {
        return fadeTicks > 0;
    }

    public int getMdxFadeDurationTicks() {
        return fadeTicks;
    }

    public void setMdxDeathAnimation(String animation) {
        deathAnimation = animation;
    }

    public void setMdxDeathAnimationOnLifespanEnd(boolean enabled, int ticks) {
        deathOnLifespanEnd = enabled;
        deathTicks = Math.max(0, ticks);
    }

    public boolean isMdxLifespanDeathAnimationActive() {
        return phase == MdxPhase.DEATH;
    }

    /** Ends the effect now: plays its death animation when one is set, otherwise removes it. */
    public void endMdxNow() {
        if (m_213877_() || phase == MdxPhase.DEATH) {
            return;
        }
        if (hasDeath()) {
            startDeath();
        } else {
            m_146870_();
        }
    }
}
