// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity.ai.navigation;

/** A mob's path following; there is no pathing here, so it only remembers being stopped. */
public class PathNavigation {
    private boolean stopped = true;

    /** stop */
    public void m_26573_() {
        stopped = true;
    }

    /** isDone */
    public boolean m_26571_() {
        return stopped;
    }
}
