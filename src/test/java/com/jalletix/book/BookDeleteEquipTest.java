package com.jalletix.book;

import com.jalletix.TestHost;
import com.jalletix.example.ExampleHost;
import com.jalletix.server.SpellBookService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 7 jobs 3 and 4: deleting a spell after its confirm, and equipping one. */
class BookDeleteEquipTest {
    private static final String WAIT = "{\"type\":\"wait\",\"seconds\":0.1}";
    private static final UUID DEV = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception { host = TestHost.start(false); }

    @BeforeEach
    void clean() throws Exception {
        host.minecraft().m_91152_(null);
        host.run("tick 5");
        Path dir = dir(host.server().m_129843_(LevelResource.f_78182_));
        if (Files.isDirectory(dir)) try (var files = Files.list(dir)) { for (Path f : files.toList()) Files.delete(f); }
    }

    private static Path dir(Path world) { return world.resolve("jalletix").resolve("Dev"); }

    private static UUID write(Path world, String name, double cooldown, String actions) throws Exception {
        UUID id = UUID.randomUUID();
        Files.createDirectories(dir(world));
        Files.writeString(dir(world).resolve(name + ".json"), "{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"cooldownSeconds\":" + cooldown + ",\"rangeBlocks\":16,\"actions\":[" + actions
                + "],\"ownerUuid\":\"" + DEV + "\"}");
        return id;
    }

    private static UUID write(String name, double cooldown, String actions) throws Exception {
        return write(host.server().m_129843_(LevelResource.f_78182_), name, cooldown, actions);
    }

    private static void has(String view, String text) {
        assertTrue(view.contains(text), view);
    }

    @Test
    void deleteAfterItsConfirmRemovesTheFileUnequipsAndDropsTheCooldown() throws Exception {
        write("Keep", 1, WAIT);
        UUID zap = write("Zap", 60, WAIT);
        host.run("key ]");
        host.run("click Zap");
        host.run("click Equip");
        has(host.run("click Cast equipped"), "action bar: Cast Zap");
        assertTrue(SpellBookService.cooldownRemaining(host.player(), zap) > 0);
        has(host.run("click Delete"), "text: Delete Zap?");
        String deleted = host.run("click Delete");
        has(deleted, "[> Keep]\n  [New spell]");
        assertFalse(Files.exists(dir(host.server().m_129843_(LevelResource.f_78182_)).resolve("Zap.json")));
        assertNull(SpellBookService.equipped(host.player()));
        assertEquals(0, SpellBookService.cooldownRemaining(host.player(), zap));
    }

    @Test
    void deleteKeepsTheFileOnKeepAndTheEquippedSpellForAnotherAndRefusesATooQuickOrGoneOne() throws Exception {
        UUID a = write("A", 1, WAIT);
        write("B", 1, WAIT);
        write("C", 1, WAIT);
        Path dir = dir(host.server().m_129843_(LevelResource.f_78182_));
        host.run("key ]");
        host.run("click Equip");
        host.run("click Delete");
        has(host.run("click Keep"), "[> * A]");
        assertTrue(Files.exists(dir.resolve("A.json")));
        host.run("click B");
        host.run("click Delete");
        has(host.run("click Delete"), "text: Spell deleted. A slot is available.");
        assertFalse(Files.exists(dir.resolve("B.json")));
        assertEquals(a, SpellBookService.equipped(host.player()));
        host.run("click C");
        host.run("click Delete");
        has(host.run("click Delete"), "text: Please wait a moment before deleting again.");
        assertTrue(Files.exists(dir.resolve("C.json")));
        host.run("tick 5");
        Files.delete(dir.resolve("C.json"));
        host.run("click Delete");
        has(host.run("click Delete"), "text: This spell no longer exists.");
    }

    @Test
    void equipRefusesASpellWithoutActionsAndTheChoiceSurvivesARestart() throws Exception {
        Path world = Files.createTempDirectory("jalletix").resolve("world");
        write(world, "Blank", 1, "");
        write(world, "Zap", 1, WAIT);
        String first = TestHost.process(world, false, "key ]", "click Equip", "tick 5", "click Zap", "click Equip", "quit");
        has(first, "text: Equip failed: Add at least one action first.");
        has(first, "text: Equipped Zap");
        has(TestHost.process(world, false, "key ]", "quit"), "[> Blank]\n  [* Zap]\n");
    }

    @Test
    void equipRefusesTooQuickARepeatAndASpellWhoseFileIsGone() throws Exception {
        write("A", 1, WAIT);
        write("B", 1, WAIT);
        host.run("key ]");
        has(host.run("click Equip"), "text: Equipped A");
        host.run("click B");
        has(host.run("click Equip"), "text: Please wait a moment before equipping again.");
        host.run("tick 5");
        Files.delete(dir(host.server().m_129843_(LevelResource.f_78182_)).resolve("B.json"));
        has(host.run("click Equip"), "text: Equip failed: Save this spell before equipping it.");
    }
}
