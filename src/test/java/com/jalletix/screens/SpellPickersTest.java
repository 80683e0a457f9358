/*
 * Exercises the model, sound and choice pickers in a Ui started with a resource pack holding one
 * extra MDX model and one OGG sound. The book is reopened before every test. The model test counts
 * the built MDX files on disk to predict the page count. The sound test reads the client's
 * SoundManager to check that Preview starts a sound, and that Stop preview or leaving the picker
 * stops it.
 */
package com.jalletix.screens;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.client.sounds.SoundManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.jalletix.screens.Ui.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 6: the model, sound and choice pickers. */
class SpellPickersTest {
    /**
     * Full resource path of the pack's OGG, as the picker lists and stores it.
     */
    private static final String CHIME = "screenspack:sounds/wc3sounds/chime.ogg";
    private static Ui ui;

    @BeforeAll
    static void start() throws Exception {
        // A resource pack with one more model and one custom OGG sound.
        ui = Ui.start(Ui.pack("assets/screenspack/wc3model/orb/orb.mdx", "assets/screenspack/sounds/wc3sounds/chime.ogg"));
    }

    /**
     * Each test starts from the book rather than from where another test stopped.
     */
    @BeforeEach
    void book() { ui.openBook(); }

    @Test
    void theModelPickerListsEveryMdxInThePacks() throws Exception {
        long models;
        try (Stream<Path> files = Files.walk(Path.of("target", "classes", "assets"))) {
            // Counts wc3model .mdx files under the built assets and adds 1 for the pack's orb.mdx.
            // Pages hold five, so (models + 4) / 5 rounds up: for example 11 models give 15 / 5 =
            // 3 pages.
            models = 1 + files.filter(file -> file.toString().endsWith(".mdx") && file.toString().contains("wc3model")).count();
        }
        ui.run("click New spell", "click Variables", "click Add variable", "click text box: ", "type orb", "click Type: Number",
                "click Type: Text");
        // Switching the variable to Text and clicking its value 1 opens the model picker.
        shows(ui.run("click 1"), "screen: Choose an MDX model", "[jalletix:wc3model/",
                "text: Page 1 / " + (models + 4) / 5);
        // Searching orb.mdx leaves only the pack's model, on one page.
        shows(ui.run("click text box", "type orb.mdx"), "[screenspack:wc3model/orb/orb.mdx]", "text: Page 1 / 1");
        shows(ui.run("click screenspack:wc3model/orb/orb.mdx"), "screen: New variable", "[screenspack:wc3model/orb/orb.mdx]");
        shows(ui.run("click Apply"), "orb = screenspack:wc3model/orb/orb.mdx");
    }

    @Test
    void theSoundPickerListsEventsAndOggFilesAndPreviewsThem() {
        SoundManager sounds = ui.host().minecraft().m_91106_();
        ui.run("click New spell", "click Add", "click text box", "type sound", "click Play sound", "click Sound:");
        // Opens on the registered Minecraft list with blaze shoot already selected.
        shows(ui.run("click Browse"), "[Minecraft / registered] inactive", "text: Selected: minecraft:entity.blaze.shoot",
                "text: Select a sound, then Preview or Use sound.");
        shows(ui.run("click >"), "text: Page 2 / ");
        // The search matches inside ids, so both thunder events show.
        shows(ui.run("click text box", "type thunder"), "[minecraft:entity.lightning_bolt.thunder]",
                "[minecraft:item.trident.thunder]", "text: Page 1 / 1");
        shows(ui.run("click lightning_bolt.thunder"), "[> minecraft:entity.lightning_bolt.thunder]");
        shows(ui.run("click Preview"), "[Stop preview]", "text: Previewing at Players volume.");
        // The first playing instance is the preview, compared by event location.
        assertEquals("minecraft:entity.lightning_bolt.thunder", sounds.playing().get(0).getLocation().toString());
        shows(ui.run("click Stop preview"), "[Preview]", "text: Preview stopped.");
        // Stop preview leaves nothing playing.
        assertEquals(0, sounds.playing().size());
        // Custom OGG files from the packs; leaving the picker stops a preview.
        ui.run("click text box", "key ctrl+A", "key BACKSPACE");
        shows(ui.run("click Custom OGG files"), "[Custom OGG files] inactive", "[" + CHIME + "]", "text: No sound selected");
        ui.run("click " + CHIME, "click Preview");
        // OGG entries are compared by the sound file path, not by the event location as above.
        assertEquals(CHIME, sounds.playing().get(0).getSound().getPath().toString());
        shows(ui.run("click Use sound"), "screen: Configure action > Sound", "[Source: Custom OGG files]", "[text box: " + CHIME + "]");
        // Use sound left the picker while the OGG preview played, and nothing is playing now.
        assertEquals(0, sounds.playing().size());
        shows(ui.run("click Use value"), "[Sound: " + CHIME + "]");
    }

    @Test
    void choicesAreSearchedAndPaged() {
        ui.run("click From template");
        // The three Madara templates fit on one page, so > is inactive.
        String view = shows(ui.run("click text box", "type madara"), "text: Page 1 / 1", "[MadaraDivineDeepForestEmergenceAction]",
                "[MadaraHeavenConcealingMeteorAction]", "[MadaraMajesticDestroyerFlameAction]", "[>] inactive");
        assertEquals(3, Ui.lines(view).stream().filter(line -> line.endsWith("Action]")).count(), view);
        // Typing appends, making the search madaraz, which matches no template.
        shows(ui.run("type z"), "text: No matching choices");
        // Back leaves the template chooser, so its prompt is gone from the view.
        assertFalse(ui.run("click Back").contains("Start from a template"));
    }
}
