// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A wolf that can be tamed by a player. */
public class Wolf extends Mob implements OwnableEntity {
    private boolean tame;
    private UUID owner;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineAttributes() {
        attribute(Attributes.f_22276_, 8.0);
        attribute(Attributes.f_22279_, 0.3);
    }

    /** setTame: a tame wolf has 20 max health */
    public void m_7105_(boolean value) {
        this.tame = value;
        m_21051_(Attributes.f_22276_).m_22100_(value ? 20.0 : 8.0);
        if (value) m_21153_(20.0F);
    }

    /** setOwnerUUID */
    public void m_21816_(UUID id) {
        this.owner = id;
    }

    @Override
    public UUID m_21805_() {
        return owner;
    }

    @Override
    public boolean m_7307_(Entity other) {
        if (tame) {
            LivingEntity o = m_269323_();
            if (other == o) return true;
            if (o != null) return o.m_7307_(other);
        }
        return super.m_7307_(other);
    }
}
