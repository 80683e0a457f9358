package com.jalletix.screens;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.jalletix.screens.Ui.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 5: Save from the editor, and Back with the "Discard unsaved changes?" confirm. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpellSaveAndBackTest {
    private static Ui ui;

    @BeforeAll
    static void start() throws Exception { ui = Ui.start(null); }

    @Test @Order(1)
    void saveKeepsTheSpellAndBackAsksBeforeDiscarding() throws Exception {
        shows(ui.run("key ]", "click From template", "click FireballAction", "click Save"), "text: Saved FireballAction");
        assertEquals(1, ui.stored().size());
        // Saved: Back leaves at once.
        shows(ui.run("click Back"), "screen: Spell book", "[> FireballAction]");
        ui.run("click Edit", "click Settings");
        ui.retype("FireballAction", "Fireball Two");
        shows(ui.run("click Back"), "screen: Discard unsaved changes?", "Save your spell to keep these edits.");
        shows(ui.run("click Keep editing"), "screen: Spell editor", "[text box: Fireball Two]");
        shows(ui.run("click Back", "click Discard"), "screen: Spell book", "[> FireballAction]");
        assertEquals("FireballAction", ui.stored().get(0).name());
        // Edited again and saved, the new name is kept and Back does not ask.
        ui.run("click Edit", "click Settings");
        ui.retype("FireballAction", "Fireball Two");
        shows(ui.run("click Save", "click Back"), "screen: Spell book", "[> Fireball Two]");
        assertEquals("Fireball Two", ui.stored().get(0).name());
    }

    @Test @Order(2)
    void newAndRefusedSpellsCountAsUnsavedAndBackWaitsForASave() throws Exception {
        // A new spell is unsaved even untouched.
        shows(ui.run("click New spell", "click Back"), "screen: Discard unsaved changes?");
        String view = ui.run("click Discard");
        assertFalse(view.contains("New Spell"), view);
        // A save the server refuses leaves the spell unsaved.
        ui.run("click New spell", "click Settings");
        ui.retype("New Spell", "fireball two");
        shows(ui.run("click Save"), "text: Save rejected:");
        shows(ui.run("click Back"), "screen: Discard unsaved changes?");
        ui.run("click Keep editing");
        ui.retype("fireball two", "Second");
        // While the save is on its way, Save and Back are off and Escape does nothing.
        Minecraft minecraft = ui.host().minecraft();
        minecraft.click(ui.widget("Save").m_252754_() + 5, ui.widget("Save").m_252907_() + 5);
        shows(ui.host().view(), "[Save] inactive", "[Back] inactive", "text: Saving...");
        shows(ui.run("key ESCAPE"), "screen: Spell editor", "text: Saved Second", "[Back]\n");
        shows(ui.run("click Back"), "screen: Spell book", "[Second]");
        assertEquals(2, ui.stored().size());
    }
}
