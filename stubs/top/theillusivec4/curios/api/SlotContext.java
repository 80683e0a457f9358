// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Which curio slot: its type identifier, the wearer and the index in that type. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
