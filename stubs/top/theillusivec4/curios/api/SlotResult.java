// Stand-in for Curios (top.theillusivec4.curios): plain replacement so the mod can run here.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** A stack found in a curio slot. */
public record SlotResult(ItemStack stack) {
}
