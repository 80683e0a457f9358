/*
 * Walks the spell book screen through one shared Ui session. The three tests run in @Order
 * sequence because each starts from the book the previous one left. The first saves FireballAction
 * and deletes an extra spell, the second adds New Spell and moves W between the two, and the third
 * fills the book to its ten-spell limit. Every assertion reads the text view that Ui.run returns
 * after a scripted click or key.
 */
package com.jalletix.screens;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.jalletix.screens.Ui.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 1: the spell book screen that ] opens, and the rules its buttons and key capture rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpellBookScreenTest {
    private static Ui ui;

    @BeforeAll
    static void start() throws Exception { ui = Ui.start(null); }

    @Test @Order(1)
    void everyBookButtonWorksFromTheStart() {
        // An empty book holds only because this test runs first on a fresh Ui.
        shows(ui.run("key ]"), "No spells yet.");
        // From template offers all 25 templates, five to a page.
        Set<String> offered = new LinkedHashSet<>();
        String view = ui.run("click From template");
        for (int page = 1; page <= 5; page++) {
            shows(view, "text: Page " + page + " / 5");
            Ui.lines(view).stream().filter(line -> line.endsWith("Action]")).forEach(offered::add);
            // No > on the last page, leaving the picker on page 5 for the four < clicks below.
            if (page < 5) view = ui.run("click >");
        }
        assertEquals(25, offered.size(), offered.toString());
        // Four < clicks return from page 5 to page 1; tick 2 lets the save finish before Back.
        ui.run("click <", "click <", "click <", "click <", "click FireballAction", "click Save", "tick 2");
        shows(ui.run("click Back"), "[> FireballAction]", "text: Saved FireballAction");
        // A new blank spell, then edit.
        shows(ui.run("click New spell"), "text: Spell: New Spell");
        // Two spells now, counted against the limit of 10.
        shows(ui.run("click Save", "tick 2", "click Back"), "[New Spell]", "Spell book (2 / 10)");
        shows(ui.run("click Edit"), "text: Spell: FireballAction");
        ui.run("click Back");
        // Equip, then cast the equipped spell.
        shows(ui.run("click Equip", "tick 2"), "[> * FireballAction]", "text: Equipped FireballAction");
        shows(ui.run("click Cast equipped"), "action bar: Cast FireballAction");
        // Set and clear its key.
        shows(ui.run("click Set key"), "[Press a key...]", "text: Press the key that casts FireballAction. Esc cancels.");
        // "text: R\n" requires a line reading exactly R, the key label shown for the spell.
        shows(ui.run("key R"), "text: R casts FireballAction.", "text: R\n");
        shows(ui.run("click Clear key"), "text: FireballAction has no key now.", "text: Unassigned");
        // Delete asks first.
        shows(ui.run("click New Spell", "click Delete"), "screen: Delete New Spell?");
        String after = shows(ui.run("click Delete", "tick 2"), "Spell book (1 / 10)", "text: Spell deleted. A slot is available.");
        // Matching the closing bracket targets a row label, not message text.
        assertFalse(after.contains("New Spell]"), after);
    }

    @Test @Order(2)
    void reservedKeysAreRefusedAndConflictsAreWarned() {
        // Recreates New Spell, deleted at the end of the first test, so two spells exist for the
        // conflict steps.
        ui.run("click New spell", "click Save", "tick 2", "click Back", "click New Spell");
        for (String reserved : new String[] {"]", "F2", "F11"}) {
            shows(ui.run("click Set key", "key " + reserved), "text: That key is reserved.");
        }
        // Escape during capture cancels instead of binding Escape.
        shows(ui.run("click Set key", "key ESCAPE"), "text: Key unchanged.");
        // A game control on the same key is named.
        shows(ui.run("click Set key", "key W"), "text: W casts New Spell. It also triggers: Walk Forwards.");
        // Another spell's key asks before it moves; Keep leaves it.
        shows(ui.run("click FireballAction", "click Set key", "key W"), "screen: Move W to FireballAction?",
                "New Spell uses this key now");
        // Keep leaves W on New Spell.
        shows(ui.run("click Keep"), "text: Key unchanged.");
        String view = shows(ui.run("click Set key", "key W", "click Move key"), "text: W casts FireballAction.", "text: Unassigned");
        // Exactly one row shows W, so Move key cleared New Spell's binding instead of copying it.
        assertEquals(1, Ui.lines(view).stream().filter(line -> line.equals("  text: W")).count(), view);
    }

    @Test @Order(3)
    void newNamesNeverRepeatAndTheBookHoldsAtMostTenSpells() {
        // A new name never repeats one in the book.
        shows(ui.run("click New spell"), "text: Spell: New Spell 2");
        ui.run("click Save", "tick 2", "click Back");
        // Three spells before the loop, plus seven saves for count 4 to 10, makes ten; the first
        // copy keeps the plain name and the rest get 2 to 7.
        for (int count = 4; count <= 10; count++) {
            ui.run("click From template", "click LightOrbsAction", "click Save", "tick 2", "click Back");
        }
        // At 10 / 10 both ways to add a spell are inactive.
        shows(ui.run("tick 1"), "Spell book (10 / 10)", "[LightOrbsAction 7]", "[New spell] inactive", "[From template] inactive");
    }
}
