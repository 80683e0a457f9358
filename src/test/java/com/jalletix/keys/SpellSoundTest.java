/*
 * Checks spell sounds end to end. One test builds a spell in the editor with a custom OGG and an
 * event sound, binds G and checks the two sound instances the client's sound manager plays. The
 * other sends SpellSoundPackets straight through SpellNetwork and ticks once so the client
 * receives them. Range is tested by how far along Z the sound is placed. Missing sounds are tested
 * by capturing System.err around the plays. Both tests share one host and clear the sound
 * manager's records first, so only their own plays are listed.
 */
package com.jalletix.keys;

import com.jalletix.TestHost;
import com.jalletix.example.ExampleHost;
import com.jalletix.network.SpellNetwork;
import com.jalletix.network.SpellSoundPacket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 8 job 9: a spell's sound is heard by the players in range, from an event or a custom OGG
 * file (src/test/resources/assets/jalletix/sounds/wc3sounds/test_zap.ogg); a missing one is warned once.
 */
class SpellSoundTest {
    /**
     * Event id used for the range checks.
     */
    private static final String BLAZE = "minecraft:entity.blaze.shoot";
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception { host = TestHost.start(false); }

    @Test
    void aSpellsEventAndCustomOggSoundsAreHeardWhenItIsCast() {
        // Adds two Play sound actions: the first set to test_zap through the OGG browser, the
        // second left at its default event, which the expected list shows is blaze shoot. It then
        // saves the spell as New Spell and binds G.
        for (String line : List.of("key ]", "click New spell", "click Add", "click text box", "type sound", "click Play sound",
                "click Sound:", "click Source:", "click Custom OGG files", "click Browse", "click test_zap", "click Use sound",
                "click Use value", "click Apply", "click Add", "click text box", "type sound", "click Play sound",
                "click Apply", "click Save", "click Back", "click New Spell", "click Set key", "key G", "key ESCAPE")) {
            String view = host.run(line);
            // A view starting with "no widget" means a click missed, and the rest of the script
            // would act on the wrong screen.
            assertTrue(!view.startsWith("no widget"), line + "\n" + view);
        }
        // Drops sounds recorded while editing, so the list below holds only the cast's sounds.
        sounds().clearRecords();
        assertTrue(host.run("key G").contains("action bar: Cast New Spell"));
        List<String> heard = sounds().playing().stream().map(SpellSoundTest::describe).toList();
        // OGG first, then the event, in the spell's action order, both at the player's position.
        assertEquals(List.of("jalletix:sounds/wc3sounds/test_zap.ogg 0.5 64.0 0.5", "minecraft:sounds/entity/blaze/shoot.ogg 0.5 64.0 0.5"), heard);
    }

    @Test
    void onlyPlayersInRangeHearAndAMissingSoundIsWarnedOnce() {
        sounds().clearRecords();
        // Volume 1 carries 16 blocks from the player at (0.5, 64, 0.5), volume 2 carries 32.
        play("event", BLAZE, 15.9, 1);
        // Just past 16 blocks at volume 1, so this one must not be heard.
        play("event", BLAZE, 16.6, 1);
        play("event", BLAZE, 31.9, 2);
        // Only the 15.9 and 31.9 plays are heard: 0.5 + 15.9 = 16.4 and 0.5 + 31.9 = 32.4.
        assertEquals(List.of(16.4, 32.4), sounds().playing().stream().map(SoundInstance::getZ).toList());

        sounds().clearRecords();
        // Each missing id is played twice, yet the counts below require one warning per id.
        String warnings = stderr(() -> {
            for (int times = 0; times < 2; times++) {
                play("ogg", "jalletix:sounds/wc3sounds/missing.ogg", 2, 1);
                play("event", "minecraft:entity.missing", 2, 1);
            }
        });
        // played() is empty, so neither missing sound produced an instance.
        assertEquals(List.of(), sounds().played());
        assertEquals(1, count(warnings, "jalletix:sounds/wc3sounds/missing.ogg"), warnings);
        assertEquals(1, count(warnings, "minecraft:entity.missing"), warnings);
        // A resource reload may bring the sound; if it still is missing it is warned about again.
        host.minecraft().reloadResources();
        // Counts "missing.ogg" after the reload, which the test requires to be one more warning
        // for the same id.
        assertEquals(1, count(stderr(() -> play("ogg", "jalletix:sounds/wc3sounds/missing.ogg", 2, 1)), "missing.ogg"));
    }

    /** The server plays a spell sound at (0.5, 64, 0.5 + ahead); the next tick delivers it. */
    private static void play(String source, String sound, double ahead, float volume) {
        // Pitch is fixed at 1, and only source, id, position and volume vary between calls.
        SpellNetwork.playSound(host.server().m_129783_(), new SpellSoundPacket(source, sound, 0.5, 64, 0.5 + ahead, volume, 1));
        host.run("tick");
    }

    private static SoundManager sounds() { return host.minecraft().m_91106_(); }

    private static String describe(SoundInstance sound) {
        // Path and position only, enough to tell the two sounds and their places apart.
        return sound.getSound().getPath() + " " + sound.getX() + " " + sound.getY() + " " + sound.getZ();
    }

    /**
     * Pattern.quote makes the dots and colon in ids literal; limit -1 keeps a match at the very
     * end counted.
     */
    private static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    private static String stderr(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush, so everything written is in the buffer before toString reads it.
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a throwing action cannot leave later output going into the
            // buffer.
            System.setErr(original);
        }
        return captured.toString();
    }
}
