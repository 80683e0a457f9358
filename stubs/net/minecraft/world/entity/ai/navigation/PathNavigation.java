// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity.ai.navigation;

/** A mob's path following; there is no pathing here. */
public class PathNavigation {
    /** stop */
    public void m_26573_() {
    }
}
