/*
 * Drives the client through scripted TestHost input lines to check that a key bound to a spell in
 * the book casts it. The first test binds R in one process, reads the JSON file that run leaves
 * beside the world, then starts a second process on the same world to check the key still casts.
 * The second test uses the host started once for the class and counts action-bar cast messages. It
 * shows that a held key casts once and that the book, the pause screen and F3 block casting. Each
 * script line acts on whatever screen the line before it left open.
 */
package com.jalletix.keys;

import com.jalletix.TestHost;
import com.jalletix.example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 8 job 7: a spell's key casts it in gameplay, once per press, and is kept across restarts. */
class SpellKeyCastTest {
    /**
     * Raw key code for keyPress, keyRepeat and keyRelease, which take codes rather than names; 90
     * is GLFW's code for Z.
     */
    private static final int Z = 90;
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception { host = TestHost.start(false); }

    @Test
    void aKeySetInTheBookCastsItsSpellAfterARestart() throws Exception {
        // A new temp directory each run, so the second process sees only what the first wrote; the
        // keys file lives beside it, reached through resolveSibling.
        Path world = Files.createTempDirectory("jalletix").resolve("world");
        String first = TestHost.process(world, false, "key ]", "click From template", "click FireballAction",
                "click Save", "click Back", "click FireballAction", "click Set key", "key R", "quit");
        assertTrue(first.contains("text: R casts FireballAction."), first);
        String keys = Files.readString(world.resolveSibling("config/jalletix/spell_keys.json"));
        // Exactly one entry must remain: a 36-character hex-and-dash id mapped to 82, the code key
        // R produced; (?s) lets \s* span the newlines of formatted JSON.
        assertTrue(keys.matches("(?s)\\{\\s*\"[0-9a-f-]{36}\": 82\\s*}\\s*"), keys);

        // A separate process on the same world: R can only cast here if the binding was read back
        // from the file.
        String second = TestHost.process(world, false, "key R", "tick 10", "quit");
        assertTrue(second.contains("action bar: Cast FireballAction"), second);
        // Searching from the "> tick 10" marker onward makes sure the cow line comes from the view
        // printed after the ten ticks.
        assertTrue(second.substring(second.indexOf("> tick 10")).contains("cow 1: -0.50 64.00 4.50 health 6.0"), second);
    }

    @Test
    void aKeyCastsOncePerPressAndOnlyInGameplay() throws Exception {
        // Writes Zap straight into the Dev spell folder under the server's level path, so the book
        // can list it without the editor.
        Path dir = host.server().m_129843_(LevelResource.f_78182_).resolve("jalletix").resolve("Dev");
        TestHost.write(dir, java.util.UUID.randomUUID(), "Zap", 0, 16, "{\"type\":\"playSound\"}");
        host.run("key ]");
        host.run("click Zap");
        host.run("click Set key");
        assertTrue(host.run("key Z").contains("text: Z casts Zap."));
        // Closes the book so the presses below reach gameplay.
        host.run("key ESCAPE");

        // Held down: the repeats cast nothing more.
        host.minecraft().keyPress(Z);
        StringBuilder held = new StringBuilder(host.run("tick 3"));
        for (int repeat = 0; repeat < 3; repeat++) {
            host.minecraft().keyRepeat(Z);
            held.append(host.run("tick 3"));
        }
        host.minecraft().keyRelease(Z);
        held.append(host.run("tick 3"));
        // Press, three repeats and release, each followed by ticks, must give one cast in total.
        assertEquals(1, casts(held.toString()), held.toString());
        // A fresh press after release casts again.
        assertEquals(1, casts(host.run("key Z") + host.run("tick 3")));

        // With the book open, with the game paused, and with F3 held, the key casts nothing.
        host.run("key ]");
        String book = host.run("key Z") + host.run("key ESCAPE") + host.run("tick 3");
        String paused = host.run("key ESCAPE");
        // Confirms Escape opened a screen, so the next Z is pressed while paused and not in
        // gameplay.
        assertTrue(!paused.contains("screen: none"), paused);
        paused += host.run("key Z") + host.run("key ESCAPE") + host.run("tick 3");
        String debug = host.run("key F3+Z") + host.run("tick 3");
        assertEquals(0, casts(book + paused + debug), book + paused + debug);
        // In plain gameplay the same key still casts once, so the zero above comes from the
        // screens and F3, not a lost binding.
        assertEquals(1, casts(host.run("key Z") + host.run("tick 3")));
    }

    private static int casts(String views) {
        // With limit -1 a match at the very end is still counted: "x Cast Zap" splits into ["x ",
        // ""], length 2, one cast; without it the trailing empty piece is dropped and the count is
        // 0.
        return views.split("action bar: Cast Zap", -1).length - 1;
    }
}
