package com.jalletix.book;

import com.jalletix.TestHost;
import com.jalletix.example.ExampleHost;
import com.jalletix.server.SpellBookService;
import com.wc3model2mc.entity.AnimatedMdxProjectile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 7 job 8: what logout, login, death, respawn, a change of dimension and server stop do to casts and the book. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BookLifecycleTest {
    /** An effect at the caster that lives 30 s, so the cast stays open until it is cancelled. */
    private static final String GLOW = "{\"type\":\"spawnEffect\",\"lifetime\":30}";
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception { host = TestHost.start(false); }

    private static Path dir() {
        return host.server().m_129843_(LevelResource.f_78182_).resolve("jalletix").resolve("Dev");
    }

    private static UUID write(String name, double cooldown) throws Exception {
        UUID id = UUID.randomUUID();
        Files.createDirectories(dir());
        Files.writeString(dir().resolve(name + ".json"), "{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"cooldownSeconds\":" + cooldown + ",\"rangeBlocks\":16,\"actions\":[" + GLOW
                + "],\"ownerUuid\":\"" + host.player().m_20148_() + "\"}");
        return id;
    }

    /** Opens the book, gives the spell a key and closes the book again. */
    private static void bind(String name, String key) {
        host.run("tick 5");
        host.run("key ]");
        host.run("click " + name);
        host.run("click Set key");
        host.run("key " + key);
        host.run("click Close");
    }

    /** Spell effects alive in the overworld. */
    private static long effects() {
        return StreamSupport.stream(host.server().m_129783_().m_8583_().spliterator(), false)
                .filter(entity -> entity instanceof AnimatedMdxProjectile && !entity.m_213877_()).count();
    }

    private static void has(String view, String text) {
        assertTrue(view.contains(text), view);
    }

    @Test
    @Order(1)
    void logoutCancelsTheCastsAndLoginResyncsTheBookWithItsCooldown() throws Exception {
        write("Glow", 3);
        bind("Glow", "G");
        has(host.run("key G"), "action bar: Cast Glow");
        assertEquals(1, effects());
        ServerPlayer player = host.player();
        host.server().m_6846_().leave(player);
        assertEquals(0, effects());
        host.minecraft().logout();
        SimpleChannel.disconnect();
        host.run("tick 5");
        player.revive();
        host.minecraft().login(player.m_36316_(), host.server().registries());
        SimpleChannel.connect(player);
        host.server().m_6846_().join(player);
        SimpleChannel.flush();
        String view = host.view();
        has(view, "hud: text \"G\"");
        has(view, "hud: text \"3\"");
    }

    @Test
    @Order(2)
    void aChangeOfDimensionCancelsTheCastsAndARespawnResyncsTheBook() throws Exception {
        write("Spark", 0);
        bind("Spark", "H");
        has(host.run("key H"), "action bar: Cast Spark");
        assertEquals(1, effects());
        ServerPlayer player = host.player();
        player.m_8999_(host.server().m_129880_(net.minecraft.world.level.Level.f_46429_), 0.5, 64, 0.5, 0, 10);
        assertEquals(0, effects());
        player.m_8999_(host.server().m_129783_(), 0.5, 64, 0.5, 0, 10);
        host.run("tick 5");
        Files.delete(dir().resolve("Spark.json"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        String view = host.run("tick");
        has(view, "hud: text \"G\"");
        assertFalse(view.contains("hud: text \"H\""), view);
    }

    @Test
    @Order(3)
    void thePeriodicCorrectionBringsTheHudBackInLineWithTheServer() throws Exception {
        write("Slow", 3);
        bind("Slow", "J");
        has(host.run("key J"), "hud: text \"3\"");
        // The game menu pauses the HUD clock, while this server keeps ticking.
        host.run("key ESCAPE");
        host.run("tick 90");
        String view = host.run("click Back to Game");
        has(view, "hud: text \"J\"");
        // No cell is shaded as cooling (the server's timer ended while the menu was open).
        assertFalse(view.contains("#ff77634b"), view);
    }

    @Test
    @Order(4)
    void deathCancelsTheCastsAndServerStopDropsTheTimers() throws Exception {
        UUID id = write("Last", 60);
        bind("Last", "K");
        has(host.run("key K"), "action bar: Cast Last");
        assertTrue(effects() > 0);
        ServerPlayer player = host.player();
        player.m_6667_(player.m_9236_().m_269111_().m_269264_());
        assertEquals(0, effects());
        assertTrue(SpellBookService.cooldownRemaining(player, id) > 0);
        host.server().stop();
        assertEquals(0, SpellBookService.cooldownRemaining(player, id));
    }
}
