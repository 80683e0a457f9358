/*
 * Ties player and server lifecycle events to spell state. Logout, dimension change and death
 * cancel the player's running spells, and logout also drops the player's book state. Login and
 * respawn push a fresh book with an empty message. Cooldowns update once every 20 ticks, and
 * server shutdown clears both the runtime and the book service.
 */
package com.jalletix.server;

import com.jalletix.spell.SpellRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jalletix")
public final class ServerEvents {
    private ServerEvents() {}

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Running spells are cancelled before the book state is forgotten, so the cancellation
            // still happens while that state exists.
            SpellRuntime.cancelAll(player);
            SpellBookService.forget(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // An empty message marked as success refreshes the client book without showing an
            // error.
            SpellBookService.sync(player, "", true);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SpellBookService.sync(player, "", true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, and only when m_129921_ is a multiple of 20, so the
        // cooldown update runs once per twenty server ticks.
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 20 == 0) {
            SpellBookService.tickCooldowns(event.getServer());
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SpellRuntime.cancelAll(player);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SpellRuntime.cancelAll(player);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Both stores are static, and clearing them stops running spells and book state from
        // surviving into a later server start in the same process.
        SpellRuntime.clear();
        SpellBookService.clear();
    }
}
