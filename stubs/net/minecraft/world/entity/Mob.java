// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** A living entity with (optional) AI. There is no AI here; a mob without AI does not move at all. */
public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** setNoAi */
    public void m_21557_(boolean value) {
        this.noAi = value;
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return navigation;
    }

    @Override
    protected boolean isImmobile() {
        return noAi;
    }
}
