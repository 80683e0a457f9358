// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item. */
public class ItemEntity extends Entity {
    /** Plain: the type of dropped items. */
    public static final EntityType<ItemEntity> TYPE = new EntityType<>("minecraft:item", 0.25F, 0.25F);

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(TYPE, level);
        m_6034_(x, y, z);
    }
}
