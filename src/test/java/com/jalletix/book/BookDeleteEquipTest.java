/*
 * Checks deleting and equipping from the book. Deleting takes two clicks, the second confirming;
 * it removes the file, unequips that spell and clears its cooldown, while Keep or deleting another
 * spell leaves the equipped one alone. Equipping is refused for a spell with no actions or whose
 * file has gone, and a good choice survives a restart, run as two processes over one temporary
 * world. Assertions read both the view text and SpellBookService state.
 */
package com.jalletix.book;

import com.jalletix.TestHost;
import com.jalletix.server.SpellBookService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.jalletix.book.BookHost.WAIT;
import static com.jalletix.book.BookHost.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 7 jobs 3 and 4: deleting a spell after its confirm, and equipping one. */
class BookDeleteEquipTest {
    /**
     * Shared across tests; clean() empties Dev's folder and closes any screen before each one.
     */
    private static BookHost book;

    @BeforeAll
    static void start() throws Exception { book = BookHost.start(); }

    @BeforeEach
    void clean() throws Exception { book.clean(book.folder()); }

    @Test
    void deleteAfterItsConfirmRemovesTheFileUnequipsAndDropsTheCooldown() throws Exception {
        book.write("Keep", 1, 16, WAIT);
        // A 60 s cooldown makes sure the timer is still running when the delete happens.
        UUID zap = book.write("Zap", 60, 16, WAIT);
        has(book.run("key ]", "click Zap", "click Equip", "click Cast equipped"), "action bar: Cast Zap");
        assertTrue(SpellBookService.cooldownRemaining(book.host.player(), zap) > 0);
        // The first Delete only asks; nothing is removed until the confirming second click.
        has(book.run("click Delete"), "text: Delete Zap?");
        String deleted = book.run("click Delete");
        // The list now holds Keep and the New spell entry, with no Zap line.
        has(deleted, "[> Keep]\n  [New spell]");
        assertFalse(Files.exists(book.folder().resolve("Zap.json")));
        assertNull(SpellBookService.equipped(book.host.player()));
        // The cooldown of a deleted spell is cleared along with its file, not left to run out.
        assertEquals(0, SpellBookService.cooldownRemaining(book.host.player(), zap));
    }

    @Test
    void deleteKeepsTheFileOnKeepAndTheEquippedSpellForAnotherAndRefusesAGoneOne() throws Exception {
        UUID a = book.write("A", 1, 16, WAIT);
        book.write("B", 1, 16, WAIT);
        book.write("C", 1, 16, WAIT);
        Path dir = book.folder();
        // Keep cancels the delete; A stays listed and marked "*" as equipped.
        has(book.run("key ]", "click Equip", "click Delete", "click Keep"), "[> * A]");
        assertTrue(Files.exists(dir.resolve("A.json")));
        // Deleting B, which is not equipped, leaves A as the equipped spell.
        has(book.run("click B", "click Delete", "click Delete"), "text: Spell deleted. A slot is available.");
        assertFalse(Files.exists(dir.resolve("B.json")));
        assertEquals(a, SpellBookService.equipped(book.host.player()));
        book.run("tick 5");
        // C stays in the open book's list after its file is removed, so the confirmed delete finds
        // nothing and reports it.
        Files.delete(dir.resolve("C.json"));
        has(book.run("click C", "click Delete", "click Delete"), "text: This spell no longer exists.");
    }

    @Test
    void equipRefusesASpellWithoutActionsAndTheChoiceSurvivesARestart() throws Exception {
        // A fresh world folder lets two separate processes share the saved files and the equip
        // choice.
        Path world = Files.createTempDirectory("jalletix").resolve("world");
        BookHost.write(BookHost.folder(world), "Blank", 1, 16, "");
        BookHost.write(BookHost.folder(world), "Zap", 1, 16, WAIT);
        // The first process tries Blank, which is selected first and has no actions, then after
        // five ticks equips Zap and quits.
        String first = TestHost.process(world, false, "key ]", "click Equip", "tick 5", "click Zap", "click Equip", "quit");
        has(first, "text: Equip failed: Add at least one action first.");
        has(first, "text: Equipped Zap");
        // The second process reopens the book and still marks Zap as equipped.
        has(TestHost.process(world, false, "key ]", "quit"), "[> Blank]\n  [* Zap]\n");
    }

    @Test
    void equipRefusesASpellWhoseFileIsGone() throws Exception {
        book.write("A", 1, 16, WAIT);
        book.run("key ]");
        // The file goes while the book is open, so Equip has to check the disk, not the listed
        // entry.
        Files.delete(book.folder().resolve("A.json"));
        has(book.run("click Equip"), "text: Equip failed: Save this spell before equipping it.");
    }
}
