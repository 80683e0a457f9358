// Stand-in for wc3model2mc (com.wc3model2mc): plain replacement so the mod can run here.
package com.wc3model2mc.entity;

import net.minecraft.world.entity.EntityType;

/**
 * Plain: the entity types of the MDX entities. The mod never names them; the ids are labels only
 * (the real mod id is not known here and nothing registers them).
 */
public final class MdxEntityTypes {
    public static final EntityType<AnimatedMdxProjectile> ANIMATED_MDX_PROJECTILE =
            new EntityType<>("wc3model2mc:animated_mdx_projectile", 0.5F, 0.5F);
}
