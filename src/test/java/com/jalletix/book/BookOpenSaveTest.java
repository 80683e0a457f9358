/*
 * Checks opening the book, saving spells, and moving spells from the old folder into the new one.
 * Tests write spell files straight into Dev's folder or the old world-level folder, then open the
 * book with "key ]" and check the listed names, the slot count and the status line, and read saved
 * JSON back from disk. Before each test both folders are emptied, since the host is shared.
 * status() hovers the status line so its tooltip shows the full text that the short line would cut
 * off.
 */
package com.jalletix.book;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalletix.TestHost;
import com.jalletix.server.SpellBookService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.jalletix.TestHost.DEV;
import static com.jalletix.book.BookHost.WAIT;
import static com.jalletix.book.BookHost.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 7 jobs 1, 2 and 9: opening the book, saving spells, and moving spells from the old folder. */
class BookOpenSaveTest {
    /**
     * Shared by every test here; both spell folders are emptied before each one.
     */
    private static BookHost book;

    @BeforeAll
    static void start() throws Exception { book = BookHost.start(); }

    @BeforeEach
    void clean() throws Exception { book.clean(dir(), old()); }

    private static Path dir() { return book.folder(); }

    /** The folder spells were kept in before. */
    private static Path old() { return book.world().resolve("Dev"); }

    /**
     * Builds spell JSON with cooldown 1, range 16 and WAIT for any owner, so tests can write files
     * owned by other players.
     */
    private static String json(UUID id, String name, UUID owner) { return TestHost.json(id, name, 1, 16, WAIT, owner); }

    private static UUID write(Path dir, String name) throws Exception { return BookHost.write(dir, name, 1, 16, WAIT); }

    /**
     * Parses name.json from the new folder, so assertions see exactly what the book stored.
     */
    private static JsonObject read(String name) throws Exception {
        return JsonParser.parseString(Files.readString(dir().resolve(name + ".json"))).getAsJsonObject();
    }

    /** The view with the mouse on the status line, whose tooltip holds the whole status. */
    private static String status() {
        var screen = book.host.minecraft().f_91080_;
        // The mouse goes to half of f_96543_ and 37 above f_96544_, where the status line sits, so
        // its tooltip joins the view.
        book.host.minecraft().mouseMove(screen.f_96543_ / 2.0, screen.f_96544_ - 37);
        return book.host.view();
    }

    /** Replaces the text of the editor's box showing old with text. */
    private static void retype(String old, String text) {
        // Selecting all before typing replaces the whole text of the box rather than adding to it.
        book.run("click text box: " + old, "key ctrl+A", "type " + text);
    }

    @Test
    void openListsSavedSpellsMarksTheEquippedOneAndWarnsOfABrokenFile() throws Exception {
        write(dir(), "Alpha");
        write(dir(), "Beta");
        // Text that is not JSON, to get a warning instead of a list entry.
        Files.writeString(dir().resolve("Broken.json"), "{ not json");
        String open = book.run("key ]");
        // Only the two good files are listed and counted as 2 of 10; the broken one appears only
        // in the status.
        has(open, "[> Alpha]\n  [Beta]\n  [New spell]");
        has(open, "text: Spell book (2 / 10)");
        // The short status line shows just the start of the reason.
        has(open, "Broken.json: Sp");
        // After equipping Beta and reopening, Beta carries the "*" mark while Alpha is still the
        // first, selected entry.
        has(book.run("click Beta", "click Equip", "click Close", "tick 5", "key ]"), "[> Alpha]\n  [* Beta]\n");
    }

    @Test
    void openSkipsFilesOfOthersMisnamedOrDuplicatedAndDropsAnEquippedSpellThatIsGone() throws Exception {
        UUID alpha = write(dir(), "Alpha");
        write(dir(), "Gone");
        // Three files that must be skipped: one owned by a random player, one whose inner name
        // differs from its file name, one reusing Alpha's id.
        Files.writeString(dir().resolve("Other.json"), json(UUID.randomUUID(), "Other", UUID.randomUUID()));
        Files.writeString(dir().resolve("Wrong.json"), json(UUID.randomUUID(), "Right", DEV));
        Files.writeString(dir().resolve("Copy.json"), json(alpha, "Copy", DEV));
        book.run("key ]", "click Gone", "click Equip", "click Close");
        // The equipped id is the one stored inside Gone.json.
        assertEquals(read("Gone").get("id").getAsString(), SpellBookService.equipped(book.host.player()).toString());
        // Removing the equipped spell's file makes the next read drop the equip.
        Files.delete(dir().resolve("Gone.json"));
        book.run("tick 5", "key ]");
        String view = status();
        // Only Alpha survives; the three bad files and the deleted one are left out.
        has(view, "[> Alpha]\n  [New spell]");
        has(view, "Copy.json: Duplicate spell id; ");
        has(view, "Other.json: Spell belongs to another player or is missing ownerUuid; ");
        has(view, "Wrong.json: File name must match the spell name inside JSON");
        assertNull(SpellBookService.equipped(book.host.player()));
    }

    @Test
    void saveStoresANewSpellWithItsOwnerAndARenameMovesTheFile() throws Exception {
        // A new spell saves under the default name New Spell.
        has(book.run("key ]", "click New spell", "click Save"), "text: Saved New Spell");
        JsonObject saved = read("New Spell");
        // The owner written into the file is the host player's m_20148_ id.
        assertEquals(book.host.player().m_20148_().toString(), saved.get("ownerUuid").getAsString());
        // The ticks wait out the limit on saving twice in quick succession.
        book.run("tick 5", "click Settings");
        retype("New Spell", "Renamed");
        has(book.run("click Save"), "text: Saved Renamed");
        assertFalse(Files.exists(dir().resolve("New Spell.json")));
        // The renamed file keeps the same id, so a rename moves the spell rather than making a new
        // one.
        assertEquals(saved.get("id"), read("Renamed").get("id"));
    }

    @Test
    void saveRefusesInvalidInputATakenNameAnEleventhFileAndTooQuickARepeat() throws Exception {
        // Nine good files plus the broken one below fill all ten slots.
        for (String name : new String[] {"Alpha", "Beta", "C", "D", "E", "F", "G", "H", "I"}) write(dir(), name);
        // A broken file still takes one of the ten slots.
        Files.writeString(dir().resolve("Broken.json"), "{ not json");
        // A new spell would need an eleventh slot, so its save is refused.
        has(book.run("key ]", "click New spell", "click Save"), "text: Save rejected: All 10 spell slots are occupied.");
        // The unsaved new spell is discarded and Alpha opened for editing.
        book.run("click Back", "click Discard", "click Alpha", "click Edit");
        // A spell already saved needs no new slot.
        has(book.run("click Save"), "text: Saved Alpha");
        // The same save again at once is refused as too quick.
        has(book.run("click Save"), "text: Please wait a moment before saving again.");
        book.run("tick 5", "click Settings");
        // 4000 is beyond the allowed cooldown range, so the save is rejected and the message gives
        // the bounds.
        retype("1.0", "4000");
        has(book.run("click Save"), "text: Save rejected: cooldownSeconds must be a finite number from 0.0 to ");
        book.run("tick 5");
        retype("4000", "1");
        // "BETA" clashes with the existing Beta even though the case differs.
        retype("Alpha", "BETA");
        has(book.run("click Save"), "text: Save rejected: A spell named 'BETA' already exists");
        assertTrue(Files.exists(dir().resolve("Alpha.json")));
        // Rejected saves leave Alpha's file and its cooldown of 1.0 unchanged.
        assertEquals(1.0, read("Alpha").get("cooldownSeconds").getAsDouble());
    }

    @Test
    void spellsInTheOldFolderMoveIntoTheNewOneOnTheNextRead() throws Exception {
        // Written only to the old folder, so the book has to move it.
        UUID id = write(old(), "Old");
        has(book.run("key ]"), "[> Old]");
        assertFalse(Files.exists(old().resolve("Old.json")));
        // The moved file keeps its id.
        assertEquals(id.toString(), read("Old").get("id").getAsString());
    }

    @Test
    void oldFolderSpellsThatClashBelongToAnotherOrFindTheBookFullStayWhereTheyAre() throws Exception {
        UUID kept = write(dir(), "Same");
        // The same name in both folders is a clash; the new folder's copy wins.
        write(old(), "Same");
        // Owned by a random player, so it must not be moved.
        Files.writeString(old().resolve("Theirs.json"), json(UUID.randomUUID(), "Theirs", UUID.randomUUID()));
        book.run("key ]");
        String view = status();
        has(view, "[> Same]\n  [New spell]");
        has(view, "Same.json: Migration conflict: a spell filename or id already exists");
        has(view, "Theirs.json: Spell belongs to another player or is missing ownerUuid");
        // Neither the clashing nor the foreign file leaves the old folder.
        assertTrue(Files.exists(old().resolve("Same.json")) && Files.exists(old().resolve("Theirs.json")));
        assertEquals(kept.toString(), read("Same").get("id").getAsString());
        // Same plus these nine fills the book to ten.
        for (String name : new String[] {"B", "C", "D", "E", "F", "G", "H", "I", "J"}) write(dir(), name);
        write(old(), "Extra");
        // Closing and reopening triggers the next read, which meets the full book.
        book.run("click Close", "tick 5", "key ]");
        has(status(), "Extra.json: Migration paused at the 10-spell limit; legacy file was preserved");
        assertTrue(Files.exists(old().resolve("Extra.json")));
    }

    @Test
    void aFolderThatCannotBeReadGivesAnEmptyBookWithTheReason() throws Exception {
        // A plain file where the folder should be makes the listing fail.
        Files.createDirectories(dir().getParent());
        Files.deleteIfExists(dir());
        Files.writeString(dir(), "not a folder");
        try {
            String view = book.run("key ]");
            has(view, "text: Spell book (0 / 10)");
            has(view, "text: Could not read spell book: ");
        } finally {
            // Puts the folder back so later tests can write into it.
            Files.delete(dir());
            Files.createDirectories(dir());
        }
    }
}
