// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.phys.shapes;

/** Who asks for a collision shape. */
public interface CollisionContext {
    /** empty: no entity */
    static CollisionContext m_82749_() {
        return Empty.INSTANCE;
    }

    /** Plain: the context without an entity. */
    enum Empty implements CollisionContext { INSTANCE }
}
