// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;

/** A player interacts with a hand; the cancelable kinds are the nested classes marked so. */
public class PlayerInteractEvent extends PlayerEvent {

    public PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
    }

    /** Right click with an item in the air. */
    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand, BlockPos pos) {
            super(player, hand, pos);
        }
    }
}
