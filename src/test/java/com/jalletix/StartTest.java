/*
 * Runs the example host twice as separate processes on one world folder. The first run feeds the
 * template, save, equip and cast clicks, then checks its printed output for the cast message, the
 * fireball effect and a cow's health after 40 ticks. The second run sends only key ] and quit, and
 * its output must list the saved spell again.
 */
package com.jalletix;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start's own promise: a template spell saved, equipped and cast hurts a cow, and a restart keeps it. */
class StartTest {
    @Test
    void templateSpellCastFromTheStartHurtsACowAndSurvivesARestart() throws Exception {
        Path world = Files.createTempDirectory("jalletix").resolve("world");
        String first = TestHost.process(world, false, "key ]", "click From template", "click FireballAction",
                "click Save", "click Back", "click FireballAction", "click Equip", "tick 5", "click Cast equipped",
                "tick 40", "quit");
        assertTrue(first.contains("action bar: Cast FireballAction"), first);
        // Slicing between the two echoed commands limits the effect check to output printed by the
        // cast click itself.
        String cast = first.substring(first.indexOf("> click Cast equipped"), first.indexOf("> tick 40"));
        assertTrue(cast.contains("effect: jalletix:wc3model/bigflameball/bigflameball.mdx Stand at"), cast);
        String afterCast = first.substring(first.indexOf("> tick 40"));
        assertTrue(afterCast.contains("health 6.0"), afterCast);
        String second = TestHost.process(world, false, "key ]", "quit");
        assertTrue(second.contains("[> * FireballAction]"), second);
    }
}
