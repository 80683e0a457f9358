/*
 * Checks what leaving, changing dimension, respawning, dying and stopping the server do to running
 * casts and to the book. Each cast uses a 30 s effect, so a cast stays open until something
 * cancels it, and effects() counts those effects in the overworld. The tests run in a fixed order
 * on one shared host because the last one stops the server, and the first leaves its G key in
 * place for the second to check after a resync. The HUD is read from the view to see what a resync
 * sent back to the client.
 */
package com.jalletix.book;

import com.jalletix.server.SpellBookService;
import com.wc3model2mc.entity.AnimatedMdxProjectile;

import java.nio.file.Files;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.jalletix.book.BookHost.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 7 job 8: what logout, login, death, respawn, a change of dimension and server stop do to casts and the book. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BookLifecycleTest {
    /** An effect at the caster that lives 30 s, so the cast stays open until it is cancelled. */
    private static final String GLOW = "{\"type\":\"spawnEffect\",\"lifetime\":30}";
    /**
     * Shared by all four ordered tests; its state carries from one to the next.
     */
    private static BookHost book;

    @BeforeAll
    static void start() throws Exception { book = BookHost.start(); }

    /**
     * Every spell here has range 16 and the single GLOW action.
     */
    private static UUID write(String name, double cooldown) throws Exception { return book.write(name, cooldown, 16, GLOW); }

    /** Gives the spell a key in the book, closes it and presses the key; returns the view. */
    private static String castByKey(String name, String key) {
        // The ticks let requests from the last step finish before the key is bound.
        book.run("tick 5");
        book.bind(name, key);
        String view = book.run("click Close", "key " + key);
        has(view, "action bar: Cast " + name);
        return view;
    }

    /** Spell effects alive in the overworld. */
    private static long effects() {
        // Counts AnimatedMdxProjectile entities in the overworld that m_213877_ does not flag;
        // each GLOW cast adds one.
        return StreamSupport.stream(book.host.server().m_129783_().m_8583_().spliterator(), false)
                .filter(entity -> entity instanceof AnimatedMdxProjectile && !entity.m_213877_()).count();
    }

    @Test
    @Order(1)
    void logoutCancelsTheCastsAndLoginResyncsTheBookWithItsCooldown() throws Exception {
        // A 3 s cooldown, so the HUD still shows "3" after the round trip.
        write("Glow", 3);
        castByKey("Glow", "G");
        assertEquals(1, effects());
        ServerPlayer player = book.host.player();
        // Leaving on the server alone already cancels the open cast's effect.
        book.host.server().m_6846_().leave(player);
        assertEquals(0, effects());
        // Client logout and the channel disconnect come next, then ticks, then revive, login,
        // connect and join in that order; flush delivers the server's resync before the view is
        // read.
        book.host.minecraft().logout();
        SimpleChannel.disconnect();
        book.run("tick 5");
        player.revive();
        book.host.minecraft().login(player.m_36316_(), book.host.server().registries());
        SimpleChannel.connect(player);
        book.host.server().m_6846_().join(player);
        SimpleChannel.flush();
        String view = book.host.view();
        has(view, "hud: text \"G\"");
        has(view, "hud: text \"3\"");
    }

    @Test
    @Order(2)
    void aChangeOfDimensionCancelsTheCastsAndARespawnResyncsTheBook() throws Exception {
        // Cooldown 0, so only the key, not a timer, is left to resync.
        write("Spark", 0);
        castByKey("Spark", "H");
        assertEquals(1, effects());
        ServerPlayer player = book.host.player();
        // Sending the player to the level for Level.f_46429_, away from the overworld, cancels the
        // cast.
        player.m_8999_(book.host.server().m_129880_(net.minecraft.world.level.Level.f_46429_), 0.5, 64, 0.5, 0, 10);
        assertEquals(0, effects());
        player.m_8999_(book.host.server().m_129783_(), 0.5, 64, 0.5, 0, 10);
        book.run("tick 5");
        // Removing Spark's file before the respawn makes the resync drop its H key, while G from
        // the first test remains.
        Files.delete(book.folder().resolve("Spark.json"));
        // The respawn event is posted directly rather than by killing the player.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        String view = book.run("tick");
        has(view, "hud: text \"G\"");
        assertFalse(view.contains("hud: text \"H\""), view);
    }

    @Test
    @Order(3)
    void thePeriodicCorrectionBringsTheHudBackInLineWithTheServer() throws Exception {
        write("Slow", 3);
        // Right after the cast the HUD shows the 3 s countdown.
        has(castByKey("Slow", "J"), "hud: text \"3\"");
        // The game menu pauses the HUD clock, while this server keeps ticking.
        String view = book.run("key ESCAPE", "tick 90", "click Back to Game");
        has(view, "hud: text \"J\"");
        // No cell is shaded as cooling (the server's timer ended while the menu was open).
        assertFalse(view.contains("#ff77634b"), view);
    }

    @Test
    @Order(4)
    void deathCancelsTheCastsAndServerStopDropsTheTimers() throws Exception {
        // A 60 s cooldown, still running well after the death.
        UUID id = write("Last", 60);
        castByKey("Last", "K");
        assertTrue(effects() > 0);
        ServerPlayer player = book.host.player();
        // The death cancels open casts but must not reset the cooldown.
        player.m_6667_(player.m_9236_().m_269111_().m_269264_());
        assertEquals(0, effects());
        assertTrue(SpellBookService.cooldownRemaining(player, id) > 0);
        // Stopping the server drops every cooldown timer; this is why this test runs last.
        book.host.server().stop();
        assertEquals(0, SpellBookService.cooldownRemaining(player, id));
    }
}
