package com.jalletix.book;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

/** Issue 7 jobs 1, 2 and 9: opening the book, saving spells, and moving spells from the old folder. */
class BookOpenSaveTest {
    private static final String WAIT = "{\"type\":\"wait\",\"seconds\":0.1}";
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception { host = TestHost.start(false); }

    @BeforeEach
    void clean() throws Exception {
        host.minecraft().m_91152_(null);
        host.run("tick 5");
        for (Path dir : new Path[] {dir(), world().resolve("Dev")}) {
            if (Files.isDirectory(dir)) try (var files = Files.list(dir)) { for (Path f : files.toList()) Files.delete(f); }
        }
    }

    private static Path world() { return host.server().m_129843_(LevelResource.f_78182_); }

    private static Path dir() { return world().resolve("jalletix").resolve("Dev"); }

    private static String json(UUID id, String name, String owner) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"cooldownSeconds\":1,\"rangeBlocks\":16,\"actions\":["
                + WAIT + "],\"ownerUuid\":\"" + owner + "\"}";
    }

    private static UUID write(Path dir, String name) throws Exception {
        UUID id = UUID.randomUUID();
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(name + ".json"), json(id, name, host.player().m_20148_().toString()));
        return id;
    }

    private static JsonObject read(String name) throws Exception {
        return JsonParser.parseString(Files.readString(dir().resolve(name + ".json"))).getAsJsonObject();
    }

    private static void has(String view, String text) {
        assertTrue(view.contains(text), view);
    }

    /** The view with the mouse on the status line, whose tooltip holds the whole status. */
    private static String status() {
        var screen = host.minecraft().f_91080_;
        host.minecraft().mouseMove(screen.f_96543_ / 2.0, screen.f_96544_ - 37);
        return host.view();
    }

    @Test
    void openListsSavedSpellsMarksTheEquippedOneAndWarnsOfABrokenFile() throws Exception {
        write(dir(), "Alpha");
        write(dir(), "Beta");
        Files.writeString(dir().resolve("Broken.json"), "{ not json");
        String open = host.run("key ]");
        has(open, "[> Alpha]\n  [Beta]\n  [New spell]");
        has(open, "text: Spell book (2 / 10)");
        has(open, "Broken.json: Sp");
        host.run("click Beta");
        host.run("click Equip");
        host.run("click Close");
        host.run("tick 5");
        has(host.run("key ]"), "[> Alpha]\n  [* Beta]\n");
    }

    @Test
    void openSkipsFilesOfOthersMisnamedOrDuplicatedAndDropsAnEquippedSpellThatIsGone() throws Exception {
        UUID alpha = write(dir(), "Alpha");
        write(dir(), "Gone");
        String me = host.player().m_20148_().toString();
        Files.writeString(dir().resolve("Other.json"), json(UUID.randomUUID(), "Other", UUID.randomUUID().toString()));
        Files.writeString(dir().resolve("Wrong.json"), json(UUID.randomUUID(), "Right", me));
        Files.writeString(dir().resolve("Copy.json"), json(alpha, "Copy", me));
        host.run("key ]");
        host.run("click Gone");
        host.run("click Equip");
        host.run("click Close");
        assertEquals(read("Gone").get("id").getAsString(), SpellBookService.equipped(host.player()).toString());
        Files.delete(dir().resolve("Gone.json"));
        host.run("tick 5");
        host.run("key ]");
        String view = status();
        has(view, "[> Alpha]\n  [New spell]");
        has(view, "Copy.json: Duplicate spell id; ");
        has(view, "Other.json: Spell belongs to another player or is missing ownerUuid; ");
        has(view, "Wrong.json: File name must match the spell name inside JSON");
        assertNull(SpellBookService.equipped(host.player()));
    }

    @Test
    void saveStoresANewSpellWithItsOwnerAndARenameMovesTheFile() throws Exception {
        host.run("key ]");
        host.run("click New spell");
        has(host.run("click Save"), "text: Saved New Spell");
        JsonObject saved = read("New Spell");
        assertEquals(host.player().m_20148_().toString(), saved.get("ownerUuid").getAsString());
        host.run("tick 5");
        host.run("click Settings");
        host.run("click text box: New Spell");
        host.run("key ctrl+A");
        host.run("type Renamed");
        has(host.run("click Save"), "text: Saved Renamed");
        assertFalse(Files.exists(dir().resolve("New Spell.json")));
        assertEquals(saved.get("id"), read("Renamed").get("id"));
    }

    @Test
    void saveRefusesInvalidInputATakenNameAnEleventhFileAndTooQuickARepeat() throws Exception {
        for (String name : new String[] {"Alpha", "Beta", "C", "D", "E", "F", "G", "H", "I"}) write(dir(), name);
        // A broken file still takes one of the ten slots.
        Files.writeString(dir().resolve("Broken.json"), "{ not json");
        host.run("key ]");
        host.run("click New spell");
        has(host.run("click Save"), "text: Save rejected: All 10 spell slots are occupied.");
        host.run("click Back");
        host.run("click Discard");
        host.run("click Alpha");
        host.run("click Edit");
        // A spell already saved needs no new slot.
        has(host.run("click Save"), "text: Saved Alpha");
        has(host.run("click Save"), "text: Please wait a moment before saving again.");
        host.run("tick 5");
        host.run("click Settings");
        host.run("click text box: 1.0");
        host.run("key ctrl+A");
        host.run("type 4000");
        has(host.run("click Save"), "text: Save rejected: cooldownSeconds must be a finite number from 0.0 to ");
        host.run("tick 5");
        host.run("click text box: 4000");
        host.run("key ctrl+A");
        host.run("type 1");
        host.run("click text box: Alpha");
        host.run("key ctrl+A");
        host.run("type BETA");
        has(host.run("click Save"), "text: Save rejected: A spell named 'BETA' already exists");
        assertTrue(Files.exists(dir().resolve("Alpha.json")));
        assertEquals(1.0, read("Alpha").get("cooldownSeconds").getAsDouble());
    }

    @Test
    void spellsInTheOldFolderMoveIntoTheNewOneOnTheNextRead() throws Exception {
        UUID id = write(world().resolve("Dev"), "Old");
        has(host.run("key ]"), "[> Old]");
        assertFalse(Files.exists(world().resolve("Dev").resolve("Old.json")));
        assertEquals(id.toString(), read("Old").get("id").getAsString());
    }

    @Test
    void oldFolderSpellsThatClashBelongToAnotherOrFindTheBookFullStayWhereTheyAre() throws Exception {
        Path old = world().resolve("Dev");
        UUID kept = write(dir(), "Same");
        write(old, "Same");
        Files.writeString(old.resolve("Theirs.json"), json(UUID.randomUUID(), "Theirs", UUID.randomUUID().toString()));
        host.run("key ]");
        String view = status();
        has(view, "[> Same]\n  [New spell]");
        has(view, "Same.json: Migration conflict: a spell filename or id already exists");
        has(view, "Theirs.json: Spell belongs to another player or is missing ownerUuid");
        assertTrue(Files.exists(old.resolve("Same.json")) && Files.exists(old.resolve("Theirs.json")));
        assertEquals(kept.toString(), read("Same").get("id").getAsString());
        for (String name : new String[] {"B", "C", "D", "E", "F", "G", "H", "I", "J"}) write(dir(), name);
        write(old, "Extra");
        host.run("click Close");
        host.run("tick 5");
        host.run("key ]");
        has(status(), "Extra.json: Migration paused at the 10-spell limit; legacy file was preserved");
        assertTrue(Files.exists(old.resolve("Extra.json")));
    }

    @Test
    void aFolderThatCannotBeReadGivesAnEmptyBookWithTheReason() throws Exception {
        Files.createDirectories(dir().getParent());
        Files.deleteIfExists(dir());
        Files.writeString(dir(), "not a folder");
        try {
            String view = host.run("key ]");
            has(view, "text: Spell book (0 / 10)");
            has(view, "text: Could not read spell book: ");
        } finally {
            Files.delete(dir());
            Files.createDirectories(dir());
        }
    }
}
