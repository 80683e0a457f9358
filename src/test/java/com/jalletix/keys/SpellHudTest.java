package com.jalletix.keys;

import com.jalletix.TestHost;
import com.jalletix.example.ExampleHost;
import com.jalletix.network.SpellCooldownState;
import com.jalletix.network.SpellNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 8 job 8: the HUD shows the spells with a key, in key order, with their cooldown counting down. */
class SpellHudTest {
    private static final UUID ALPHA = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
    private static final UUID BETA = UUID.fromString("00000000-0000-0000-0000-0000000000b2");
    private static final String SHADE = "#bd080c0a";
    private static final String SOUND = "{\"type\":\"playSound\"}";
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false);
        Path dir = host.server().m_129843_(LevelResource.f_78182_).resolve("jalletix").resolve("Dev");
        TestHost.write(dir, ALPHA, "Alpha", 3, 16, SOUND);
        TestHost.write(dir, BETA, "Beta", 2, 16, SOUND);
        TestHost.write(dir, UUID.randomUUID(), "Gamma", 1, 16, SOUND);
        // Alpha, first in the book, gets X; Beta gets C, so the HUD shows Beta first.
        for (String[] bind : new String[][] {{"Alpha", "X"}, {"Beta", "C"}}) {
            host.run("key ]");
            host.run("click " + bind[0]);
            host.run("click Set key");
            host.run("key " + bind[1]);
            host.run("key ESCAPE");
        }
    }

    @Test
    void theHudShowsKeyedSpellsInKeyOrderAndCountsTheCooldownDown() {
        String idle = host.run("tick");
        assertEquals(List.of("C", "X"), texts(idle), idle);
        assertEquals(2, idle.split("hud: blit jalletix:textures/spell_icons/default.png", -1).length - 1, idle);

        String cast = host.run("key X");
        assertTrue(cast.contains("action bar: Cast Alpha"), cast);
        assertEquals(List.of("C", "3", "X"), texts(cast), cast);
        // The shade is in the second cell and shrinks from the top as time passes.
        int top = shadeTop(cast);
        String later = host.run("tick 20");
        assertEquals(List.of("C", "2", "X"), texts(later), later);
        assertTrue(shadeTop(later) > top, later);
        String done = host.run("tick 40");
        assertEquals(List.of("C", "X"), texts(done), done);
        assertTrue(!done.contains(SHADE), done);
    }

    @Test
    void eachCooldownSnapshotReplacesTheLastAndAnEmptyOneEndsThemAll() {
        host.run("tick 80");
        SpellNetwork.sendCooldowns(host.player(), List.of(new SpellCooldownState(ALPHA, 100, 200)));
        String half = host.run("tick");
        assertEquals(List.of("C", "5", "X"), texts(half), half);
        // Half the cooldown left: the bottom 12 of the icon's 24 pixels in Alpha's cell are shaded.
        assertTrue(half.contains("hud: fill 40,143 64,155 " + SHADE), half);

        SpellNetwork.sendCooldowns(host.player(), List.of(new SpellCooldownState(BETA, 40, 40)));
        String replaced = host.run("tick");
        assertEquals(List.of("2", "C", "X"), texts(replaced), replaced);

        SpellNetwork.sendCooldowns(host.player(), List.of());
        String ended = host.run("tick");
        assertEquals(List.of("C", "X"), texts(ended), ended);
    }

    /** The HUD's drawn texts, in drawing order. */
    private static List<String> texts(String view) {
        return Pattern.compile("hud: text \"([^\"]*)\"").matcher(view).results().map(match -> match.group(1)).toList();
    }

    /** The top edge of the cooldown shade in the second cell. */
    private static int shadeTop(String view) {
        Matcher match = Pattern.compile("hud: fill 40,(\\d+) 64,155 " + SHADE).matcher(view);
        assertTrue(match.find(), view);
        return Integer.parseInt(match.group(1));
    }
}
