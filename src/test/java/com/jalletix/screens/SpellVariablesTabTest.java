/*
 * Drives the spell editor's Variables tab through typed user lines and checks the text each step
 * shows. Both tests share one game started once. Before each test the open screen is closed and a
 * new spell is opened on its Variables tab. The first test follows a variable from creation,
 * through use in an action and a rename, to the saved spell. The second tries every check the form
 * makes.
 */
package com.jalletix.screens;

import com.jalletix.custom.SpellDefinition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.jalletix.screens.Ui.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 4: the editor's Variables tab: add, edit (type, value, rename), remove. */
class SpellVariablesTabTest {
    /**
     * Both tests share this; only the open screen is reset between them, not the stored spells.
     */
    private static Ui ui;

    @BeforeAll
    static void start() throws Exception { ui = Ui.start(null); }

    /**
     * openBook closes any open screen and presses ] before these clicks, so each test edits a
     * freshly made spell.
     */
    @BeforeEach
    void newSpell() { ui.openBook("click New spell", "click Variables"); }

    @Test
    void variablesAreAddedEditedRenamedInActionsAndRemovedWhenUnused() throws Exception {
        shows(ui.run("tick 1"), "text: Variables let several actions share one value.");
        shows(ui.run("click Add variable"), "screen: New variable", "[Type: Number]", "[text box: 1]");
        ui.run("click text box: ", "type power");
        // retype clicks the box showing 1, selects all, erases and types, so the default value 1
        // becomes 4.
        ui.retype("1", "4");
        // The list shows whole numbers without a decimal, while the action picker later offers the
        // same value as 4.0.
        shows(ui.run("click Apply"), "[> power = 4]");
        ui.run("click Add variable", "click text box: ", "type spare", "click Apply");
        // An action uses power.
        ui.run("click Actions", "click Add", "click text box", "type wait", "click Wait", "click Seconds: 1",
                "click Variable", "click power = 4.0", "click Use value", "click Apply");
        // Remove is refused while the wait action's seconds field points at power, and the entry
        // stays.
        shows(ui.run("click Variables", "click Remove"), "text: This variable is used by an action. Change those fields first.", "[> power = 4]");
        // Edit: rename and a new value; the action follows the new name.
        shows(ui.run("click Edit"), "screen: Edit variable", "[text box: power]");
        ui.retype("power", "strength");
        ui.retype("4", "5");
        shows(ui.run("click Apply"), "strength = 5");
        // The action now shows $strength, so the rename also rewrote the reference.
        shows(ui.run("click Actions"), "[Wait  $strength s]");
        // An unused variable goes.
        String view = ui.run("click Variables", "click spare = 1", "click Remove");
        // spare is used by no action, so Remove goes through.
        assertFalse(view.contains("spare"), view);
        ui.run("click Settings");
        // The new spell name is what stored("Vars") looks for below.
        ui.retype("New Spell", "Vars");
        ui.run("click Save", "tick 2");
        SpellDefinition saved = ui.stored("Vars");
        // Numbers are saved as doubles, so 5 becomes 5.0. The action's field holds a {"var": name}
        // reference, not the number.
        assertEquals("{\"strength\":5.0}", saved.variables().toString());
        assertEquals("{\"var\":\"strength\"}", saved.actions().get(0).get("seconds").toString());
    }

    @Test
    void namesValuesAndTypesAreChecked() {
        ui.run("click Add variable", "click text box: ", "type 1x");
        shows(ui.run("click Apply"), "text: Name: letters, numbers, underscore; maximum 32 characters.");
        ui.retype("1x", "speed");
        ui.retype("1", "fast");
        shows(ui.run("click Apply"), "text: Enter a number.");
        // NaN passes the number check but fails the finite check.
        ui.retype("fast", "NaN");
        shows(ui.run("click Apply"), "text: Enter a finite number.");
        ui.retype("NaN", "2.5");
        ui.run("click Apply");
        ui.run("click Add variable", "click text box: ", "type speed");
        // speed already exists from the Apply of 2.5 above.
        shows(ui.run("click Apply"), "text: A variable already uses that name.");
        // The type cycles Number, Text, MDX model, True / false.
        ui.retype("speed", "flag");
        ui.retype("1", "abc");
        // Switching to Text keeps the typed abc.
        shows(ui.run("click Type: Number"), "[Type: Text]", "[text box: abc]");
        shows(ui.run("click Type: Text"), "[Type: MDX model]", "[abc]");
        // The MDX model type still shows abc but needs a model chosen from the picker.
        shows(ui.run("click Apply"), "text: Choose an MDX model from the picker.");
        // True / false starts at false whatever was typed before.
        shows(ui.run("click Type: MDX model"), "[Type: True / false]", "[false]");
        shows(ui.run("click false"), "[true]");
        shows(ui.run("click Apply"), "  flag = true]", "[> speed = 2.5]");
        // A blank text is refused; Cancel with changes asks first.
        ui.run("click Add variable", "click text box: ", "type note", "click Type: Number");
        // After the Number to Text switch, a lone space counts as blank.
        ui.retype("1", " ");
        shows(ui.run("click Apply"), "text: Enter a value or choose a model.");
        // Cancel with unsaved changes asks first instead of closing.
        shows(ui.run("click Cancel"), "screen: Discard variable changes?");
        shows(ui.run("click Keep editing"), "screen: New variable", "[text box: note]");
        // Discard drops the unapplied variable, so note never reaches the list.
        String view = ui.run("click Cancel", "click Discard");
        assertFalse(view.contains("note"), view);
    }
}
