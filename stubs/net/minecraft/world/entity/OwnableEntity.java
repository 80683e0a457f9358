// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

/** An entity that may have an owner (tamed animals). */
public interface OwnableEntity {
    /** getOwnerUUID */
    UUID m_21805_();

    /** level */
    Level m_9236_();

    /** getOwner: the owner when it is a living entity in the same level */
    default LivingEntity m_269323_() {
        UUID id = m_21805_();
        if (id == null || m_9236_() == null) return null;
        return m_9236_().m_46003_(id);
    }
}
