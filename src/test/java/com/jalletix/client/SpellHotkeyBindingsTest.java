/*
 * Checks the personal spell keys file that maps spell ids to key codes. load reads it, or gives an
 * empty map if it is missing, and throws IOException for any malformed content; assign writes at
 * once and, if the write fails, leaves the keys unchanged. conflict and resolve only look at
 * spells in the library passed in, so a key held by a spell of another world is kept but ignored.
 * The last test runs the book in a process to see that a broken file is reported and left
 * untouched.
 */
package com.jalletix.client;

import com.jalletix.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 8 job 7: the rules of the personal spell keys file (SpellHotkeyBindings). */
class SpellHotkeyBindingsTest {
    /**
     * Fixed ids keep the file text predictable: A and B are in the library, OUTSIDE is not.
     */
    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    private static final UUID OUTSIDE = UUID.fromString("00000000-0000-0000-0000-00000000000c");
    private static final List<UUID> LIBRARY = List.of(A, B);
    /**
     * The key code used for R throughout, written as 82 in the files.
     */
    private static final int R = 82;

    @Test
    void aMissingFileIsEmptyAndEveryUnreadableOneAnIOException() throws Exception {
        // The file sits in a folder that does not exist yet.
        Path file = Files.createTempDirectory("keys").resolve("jalletix/spell_keys.json");
        SpellHotkeyBindings empty = SpellHotkeyBindings.load(file);
        // -1 means no key for that spell.
        assertEquals(-1, empty.key(A));
        // Loading a missing file does not create it.
        assertFalse(Files.exists(file));

        Files.createDirectories(file.getParent());
        // Unclosed JSON, an array, a key that is not a UUID, a fraction, a string, and 256 beyond
        // the accepted codes must all fail.
        for (String text : List.of("{\"" + A + "\": 82", "[82]", "{\"not-a-uuid\": 82}", "{\"" + A + "\": 82.5}",
                "{\"" + A + "\": \"R\"}", "{\"" + A + "\": 256}")) {
            Files.writeString(file, text);
            assertThrows(IOException.class, () -> SpellHotkeyBindings.load(file), text);
        }
        Files.delete(file);
        // A folder in place of the file must fail too.
        Files.createDirectory(file);
        assertThrows(IOException.class, () -> SpellHotkeyBindings.load(file));
    }

    @Test
    void assignMovesAKeyWithinTheLibraryOnlyAndWritesAtOnce() throws Exception {
        Path file = Files.createTempDirectory("keys").resolve("spell_keys.json");
        // A spell of another world holds R; it neither conflicts nor resolves here, and keeps R.
        Files.writeString(file, "{\"" + OUTSIDE + "\": 82}");
        SpellHotkeyBindings keys = SpellHotkeyBindings.load(file);
        // OUTSIDE holds R, but it is not in the library, so A has no conflict and R casts nothing.
        assertEquals(Optional.empty(), keys.conflict(A, R, LIBRARY));
        assertEquals(Optional.empty(), keys.resolve(R, LIBRARY));

        keys.assign(B, R, LIBRARY);
        // Once B holds R, giving R to A would clash with B, and R resolves to B.
        assertEquals(Optional.of(B), keys.conflict(A, R, LIBRARY));
        assertEquals(Optional.of(B), keys.resolve(R, LIBRARY));

        // Assigning R to A moves it off B; OUTSIDE keeps its R untouched.
        keys.assign(A, R, LIBRARY);
        SpellHotkeyBindings reread = SpellHotkeyBindings.load(file);
        assertEquals(List.of(R, -1, R), List.of(reread.key(A), reread.key(B), reread.key(OUTSIDE)));

        // Assigning -1 removes A's key from the file.
        keys.assign(A, -1, LIBRARY);
        assertEquals(-1, SpellHotkeyBindings.load(file).key(A));

        // A hand-edited file with one key on two library spells: they conflict and the key casts neither.
        Files.writeString(file, "{\"" + A + "\": 82, \"" + B + "\": 82}");
        SpellHotkeyBindings twice = SpellHotkeyBindings.load(file);
        assertEquals(Optional.of(B), twice.conflict(A, R, LIBRARY));
        // Two library spells sharing R: resolve gives nothing rather than picking one.
        assertEquals(Optional.empty(), twice.resolve(R, LIBRARY));

        // When the file cannot be written the keys stay as they were.
        Path blocked = Files.createTempDirectory("keys").resolve("config");
        SpellHotkeyBindings unwritable = SpellHotkeyBindings.load(blocked.resolve("spell_keys.json"));
        // The folder path becomes a file after loading, so the write in assign fails.
        Files.writeString(blocked, "a file where the folder should be");
        assertThrows(IOException.class, () -> unwritable.assign(A, R, LIBRARY));
        // The failed write leaves A without a key in memory.
        assertEquals(-1, unwritable.key(A));
    }

    @Test
    void anUnreadableKeysFileIsNeverOverwrittenFromTheBook() throws Exception {
        Path world = Files.createTempDirectory("jalletix").resolve("world");
        // The keys file lives in a config folder beside the world folder.
        Path file = world.resolveSibling("config/jalletix/spell_keys.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{broken");
        String out = TestHost.process(world, false, "key ]", "click From template", "click FireballAction",
                "click Save", "click Back", "click FireballAction", "click Set key", "key R", "quit");
        // Only the output after the key press is searched, so earlier text cannot satisfy the
        // check.
        String afterKey = out.substring(out.indexOf("> key R"));
        assertTrue(afterKey.contains("text: Could not save spell keys:") && afterKey.contains("text: Unassigned"), afterKey);
        // The broken text is still there, so the book never overwrote it.
        assertEquals("{broken", Files.readString(file));
    }

}
