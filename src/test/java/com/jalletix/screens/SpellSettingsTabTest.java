/*
 * Runs the editor's Settings tab through four @Order tests sharing one Ui; the last two reuse the
 * New Spell saved by the third. The Ui starts with a pack adding one spell icon and 30 item
 * textures, which fix the icon counts checked later. Edits go through retype, which replaces the
 * text box showing the first value with the second. Results are confirmed through stored, which
 * returns the saved SpellDefinition, so each test checks what reached storage and not only the
 * screen.
 */
package com.jalletix.screens;

import com.jalletix.custom.SpellDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.jalletix.screens.Ui.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 2: the editor's Settings tab, its inputs, the school picker and the icon picker. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpellSettingsTabTest {
    /**
     * Pack icon picked in the first test; the picker narrates it as "Spell icon " plus this path.
     */
    private static final String FROST = "screenspack:textures/spell_icons/frost.png";
    private static Ui ui;

    @BeforeAll
    static void start() throws Exception {
        // A resource pack with one more spell icon and 30 item textures (two pages of icons).
        List<String> files = new ArrayList<>(List.of("assets/screenspack/textures/spell_icons/frost.png"));
        // %02d gives gem_00 to gem_29, so a search for gem_1 later matches gem_10 to gem_19, ten
        // icons.
        for (int index = 0; index < 30; index++) files.add(String.format("assets/screenspack/textures/item/gem_%02d.png", index));
        ui = Ui.start(Ui.pack(files.toArray(String[]::new)));
    }

    @Test @Order(1)
    void settingsAreEditedAndSaved() throws Exception {
        // Defaults of a new spell: name, cooldown 1.0, range 16.0, the General school and the
        // default icon.
        shows(ui.run("key ]", "click New spell", "click Settings"), "[text box: New Spell]", "[text box: 1.0]",
                "[text box: 16.0]", "[General]", "text: jalletix:textures/spell_icons/default.png");
        ui.retype("New Spell", "Frost Nova");
        ui.retype("1.0", "2.5");
        // The header follows the name box, so it reads Frost Nova before any Save.
        shows(ui.retype("16.0", "20"), "text: Spell: Frost Nova");
        shows(ui.run("click General"), "screen: Choose school", "[Fire]", "[Eldritch]");
        shows(ui.run("click Ice"), "[> Settings]", "[Ice]");
        // The Spells tab holds the default icon and frost, hence 2 icons.
        shows(ui.run("click Choose icon"), "screen: Choose spell icon", "[> Spells]", "text: 2 icons.");
        // Marks frost by its narrated name; it is only applied by Use icon.
        shows(ui.clickNarrated("Spell icon " + FROST), "text: " + FROST, "text: Selected icon");
        shows(ui.run("click Use icon"), "[> Settings]", "text: " + FROST);
        shows(ui.run("click Save", "tick 2"), "text: Saved Frost Nova");
        SpellDefinition saved = ui.stored("Frost Nova");
        // The typed 20 is stored as 20.0 and the school as lowercase ice.
        assertEquals(List.of(2.5, 20.0, "ice", FROST), List.of(saved.cooldownSeconds(), saved.rangeBlocks(), saved.school(), saved.icon()));
        ui.run("click Back");
    }

    @Test @Order(2)
    void badNamesAndNumbersAreRefusedWithTheirMessage() throws Exception {
        ui.run("click New spell", "click Settings");
        // The slash is accepted in the box and refused only on Save.
        shows(ui.retype("New Spell", "a/b"), "text: Spell: a/b");
        shows(ui.run("click Save"), "text: Use a file-safe spell name, up to 64 characters.");
        // Whitespace alone counts as no name.
        ui.retype("a/b", "  ");
        shows(ui.run("click Save"), "text: Give your spell a name in Settings.");
        ui.retype("  ", "Spark");
        ui.retype("1.0", "soon");
        shows(ui.run("click Save"), "text: Cooldown and range must be numbers.");
        // Infinity parses as a number, so it gets the finite message, not the number one.
        ui.retype("soon", "Infinity");
        shows(ui.run("click Save"), "text: Cooldown and range must be finite numbers.");
        // None of the refused saves stored Spark.
        assertFalse(ui.stored().stream().anyMatch(spell -> spell.name().equals("Spark")));
        // Discard is needed because the refused spell still counts as unsaved.
        ui.run("click Back", "click Discard");
    }

    @Test @Order(3)
    void theSchoolPickerTakesPresetsAndTypedIds() throws Exception {
        ui.run("click New spell", "click Settings", "click General");
        // A typed id is resolved to a preset, here irons_spellbooks:LIGHTNING to Lightning.
        shows(ui.retype("none", "irons_spellbooks:LIGHTNING"), "text: Resolves to: Lightning");
        shows(ui.run("click Use entered value"), "[Lightning]");
        shows(ui.run("click Lightning", "click General"), "[General]");
        // The picker's box shows none while General is chosen; none is also the id saved for
        // General below.
        shows(ui.run("click General"), "[text box: none]");
        // An unknown id displays as General.
        shows(ui.retype("none", "mymod:arcane"), "text: Resolves to: General");
        // Back leaves the school as it was.
        shows(ui.run("click Back"), "[General]");
        shows(ui.run("click General", "click Use entered value"), "[General]");
        ui.run("click Save", "tick 2", "click Back");
        // The mymod:arcane typed before Back was not used, so General's id none is saved.
        assertEquals("none", ui.stored("New Spell").school());
        ui.run("click New Spell", "click Edit", "click Settings", "click General");
        ui.retype("none", "mymod:arcane");
        ui.run("click Use entered value", "click Save", "tick 2", "click Back");
        // Taken with Use entered value, the unknown id is stored as typed, though it displays as
        // General.
        assertEquals("mymod:arcane", ui.stored("New Spell").school());
    }

    @Test @Order(4)
    void theIconPickerHasTabsSearchAndPages() throws Exception {
        ui.run("click New Spell", "click Edit", "click Settings");
        // All counts frost, the default and the 30 gems, 32 icons on two pages.
        shows(ui.run("click Choose icon", "click All"), "[> All]", "text: 32 icons.", "text: 1 / 2");
        shows(ui.run("click Items"), "[> Items]", "text: 30 icons.", "text: 1 / 2", "[<] inactive");
        shows(ui.run("click >"), "text: 2 / 2", "[>] inactive");
        // Marks gem_29 on page 2 without using it.
        ui.clickNarrated("Spell icon screenspack:textures/item/gem_29.png");
        shows(ui.run("click text box", "type gem_1"), "text: 10 icons.", "text: 1 / 1");
        // Typing appends, so gem_17 leaves one icon.
        shows(ui.run("type 7"), "text: 1 icons.");
        // gem_17x matches nothing.
        shows(ui.run("type x"), "text: No matching icons. Try another category or search.");
        // Back keeps the spell's icon; Use icon takes the marked one.
        shows(ui.run("click Back"), "text: jalletix:textures/spell_icons/default.png");
        // Reopened after Back, the picker needs Items and > again to reach gem_29.
        ui.run("click Choose icon", "click Items", "click >");
        ui.clickNarrated("Spell icon screenspack:textures/item/gem_29.png");
        shows(ui.run("click Use icon"), "text: screenspack:textures/item/gem_29.png");
        // It opens on the tab of the spell's icon.
        shows(ui.run("click Choose icon"), "[> Items]");
        ui.run("click Back", "click Save", "tick 2");
        // Only Use icon changed the icon; the Back after the last Choose icon kept gem_29, and
        // Save stored it.
        assertEquals("screenspack:textures/item/gem_29.png", ui.stored("New Spell").icon());
    }
}
