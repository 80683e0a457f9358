/*
 * Casts a spell at test cows and checks what a stun does to its target. It also checks that spell
 * damage leaves velocity and position untouched. It then stuns the player directly and checks that
 * attacks, item use, block breaking, right-clicks and casting are refused until the stun ends. The
 * steps run on one host in a set order, so each timing check relies on the ticks run before it. A
 * Forge event post returns true when a listener cancelled the event.
 */
package com.jalletix.spell;

import com.jalletix.TestHost;
import com.jalletix.actions.SpellCasting;
import com.jalletix.example.ExampleHost;
import com.jalletix.network.SpellNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 7: stun holds and disarms its target, spell damage never knocks back, a stunned player cannot cast. */
class StunTest {
    @Test
    void stunHoldsAndDisarmsSpellDamageDoesNotKnockBackAndAStunnedPlayerCannotCast() throws Exception {
        ExampleHost host = TestHost.start(false);
        SpellCasting spells = new SpellCasting(host);
        ServerPlayer player = host.player();
        spells.resetCows(100);
        // Cow 2 (beside the aimed point) is stunned for 1 s; cow 1 (4.1 blocks from the caster) is hit.
        spells.cast(5, "{}", """
                [{"type":"forEachNearby","position":"target","radius":1,"actions":[{"type":"stun","seconds":1}]},
                 {"type":"forEachNearby","position":"caster","radius":4.5,"actions":[{"type":"damage","amount":2}]}]""");
        Cow hit = spells.cow(1), stunned = spells.cow(2);
        assertEquals("0:2", spells.hits(1));
        // The velocity must be exactly zero after 2 damage.
        assertEquals(Vec3.f_82478_, hit.m_20184_(), "spell damage must not knock back");

        assertTrue(stunned.m_21525_(), "a stunned mob has no AI");
        // This moves the cow 2.5 blocks along x from its anchor at (0.5, 64, 5.5). The next tick
        // must put it back.
        stunned.m_6034_(3, 64, 5.5); // moved by something else
        spells.until(1);
        assertEquals(new Vec3(0.5, 64, 5.5), stunned.m_20182_(), "held at its anchor");
        float health = player.m_21223_();
        // hurt returns false and health is unchanged, so damage from a stunned mob is dropped.
        assertFalse(player.m_6469_(player.m_284548_().m_269111_().mobAttack(stunned), 3), "a stunned cow cannot attack");
        assertEquals(health, player.m_21223_());
        // true here means the stunned cow's item use was cancelled.
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(stunned, new ItemStack(Items.f_42398_), 32)));

        // This runs far enough that the 1 s stun has ended.
        spells.until(25);
        // Only x and z are compared, with y fixed at 64. Cow 1 is still where it stood when hit.
        assertEquals(new Vec3(-0.5, 64, 4.5), new Vec3(hit.m_20185_(), 64, hit.m_20189_()), "never knocked back");
        assertFalse(stunned.m_21525_(), "AI given back when the stun ends");
        assertFalse(MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(stunned, new ItemStack(Items.f_42398_), 32)));

        // No action stuns a player (they never affect players), so the stun is applied as the stun action does.
        StunEvents.apply(new SpellContext(player, player.m_284548_(), player.m_20182_(), new Vec3(0, 0, 1), UUID.randomUUID()),
                player, 40);
        // This block only serves as the target of the break and right-click events.
        BlockPos floor = new BlockPos(0, 63, 2);
        // Each of the next four posts must come back cancelled while the player is stunned.
        assertTrue(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, hit)), "attack");
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(player, new ItemStack(Items.f_42398_), 32)), "use item");
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.m_284548_(), floor,
                Blocks.f_50069_.m_49966_(), player)), "break block");
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND, floor)), "use");
        // The player is moved 2.5 blocks along z. One tick later it is back at (0.5, 64, 0.5), the
        // position given to apply as the anchor.
        player.m_6034_(0.5, 64, 3);
        host.run("tick 1");
        assertEquals(new Vec3(0.5, 64, 0.5), player.m_20182_(), "the player is held too");
        // Health is reset to 100 so the check below can show that the refused cast did no damage.
        spells.resetCows(100);
        SpellNetwork.castEquipped();
        String view = host.run("tick 3");
        // The cast request is refused with this action bar text.
        assertTrue(view.contains("action bar: Cannot cast: Cannot cast right now."), view);
        host.run("tick 3");
        assertEquals(100, spells.cow(1).m_21223_());

        // These 40 ticks, added to those already run, outlast the 40 given to apply.
        host.run("tick 40");
        assertFalse(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, hit)), "free again");
        SpellNetwork.castEquipped();
        host.run("tick 3");
        List<Component> bar = player.actionBar();
        // The latest action bar line is now Cast Test instead of the refusal.
        assertEquals("Cast Test", bar.get(bar.size() - 1).getString());
    }
}
