package com.jalletix.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.jalletix.screens.Ui.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 3: the editor's Actions tab: add, edit, move, fold, remove, and the nesting limit. */
class SpellActionsTabTest {
    private static Ui ui;

    @BeforeAll
    static void start() throws Exception {
        ui = Ui.start(null);
        // A taller window, so a whole tree fits on one page of rows.
        ui.host().minecraft().resize(854, 1000, 2);
    }

    /** Each test edits a new blank spell from the book. */
    @BeforeEach
    void newSpell() { ui.openBook("click New spell"); }

    /** Adds an action found by search into the selected row's sequence. */
    private static String add(String search, String label, String... where) {
        ui.run("click Add");
        ui.run(where);
        return ui.run("click text box", "type " + search, "click " + label, "click Apply");
    }

    /** The rows of the action list, in order, as the player reads them. */
    private static String rows(String view) {
        StringBuilder rows = new StringBuilder();
        for (String line : Ui.lines(view)) {
            if (line.startsWith("  [") && line.contains(" ") && !line.matches("  \\[(>? ?(Actions|Variables|Settings)|Add|Edit|Remove|Move|Up|Down|<|>|Fold all|Unfold all|Save|Back)\\].*")) {
                rows.append(line.strip()).append('\n');
            }
        }
        return rows.toString();
    }

    /** Presses on the row labelled from, drags it to y (in the row labelled to, offset dy) and releases. */
    private static String drag(String from, String to, int dy, boolean release) {
        AbstractWidget source = ui.widget(from);
        AbstractWidget target = ui.widget(to);
        Minecraft minecraft = ui.host().minecraft();
        double x = source.m_252754_() + 200;
        minecraft.mousePress(x, source.m_252907_() + 10, 0);
        minecraft.mouseMove(x, source.m_252907_() + 20);
        minecraft.mouseMove(x, target.m_252907_() + dy);
        if (release) minecraft.mouseRelease(x, target.m_252907_() + dy, 0);
        return ui.run("tick 1");
    }

    @Test
    void actionsAreAddedEditedMovedFoldedAndRemoved() {
        // By category: Flow / Groups / Action group.
        ui.run("click Add", "click Category: All", "click Flow", "click Group: All", "click Groups", "click Action group", "click Apply");
        // By search, into the group's branch, with its value edited.
        ui.run("click Sequence actions (0)", "click Add", "click text box", "type wait", "click Wait", "click Seconds: 1");
        ui.run("click text box", "key ctrl+A", "key BACKSPACE", "type 2", "click Use value");
        assertEquals("[Action group [Sequence]]\n[Sequence actions (1)]\n[Wait  2 s]\n", rows(ui.run("click Apply")));
        // Fold and unfold.
        shows(ui.run("click Action group [Sequence]", "key SPACE"), "[Action group [Sequence] (1 hidden actions)]");
        shows(ui.run("key SPACE"), "[Wait  2 s]");
        // Move dialog: out of the group, after it.
        shows(ui.run("click Wait  2 s", "click Move"), "screen: Move to which sequence?", "[Main sequence]");
        shows(ui.run("click Main sequence"), "screen: Position: Main sequence", "[At the start]", "[After 1: Action group [Sequence]]");
        String view = ui.run("click After 1");
        assertEquals("[Action group [Sequence]]\n[Sequence actions (0)]\n[Wait  2 s]\n", rows(view));
        shows(view, "text: Action moved. Save to keep this change.");
        // Up and Down.
        assertEquals("[Wait  2 s]\n[Action group [Sequence]]\n[Sequence actions (0)]\n", rows(ui.run("click Up")));
        assertEquals("[Action group [Sequence]]\n[Sequence actions (0)]\n[Wait  2 s]\n", rows(ui.run("click Down")));
        // Removing an action that holds others asks first.
        ui.run("click Action group [Sequence]");
        add("wait", "Wait", "click Inside: Sequence actions");
        ui.run("click Action group [Sequence]");
        shows(ui.run("click Remove"), "screen: Remove this action?", "Its nested actions will also be removed.");
        shows(ui.run("click No"), "[Sequence actions (1)]");
        assertEquals("[Wait  2 s]\n", rows(ui.run("click Remove", "click Yes")));
    }

    @Test
    void parametersTakeAValueAVariableOrPerStepValues() {
        ui.run("click Variables", "click Add variable", "click text box", "type delay", "click text box: 1", "key BACKSPACE", "type 3", "click Apply");
        ui.run("click Add variable", "click text box", "type label", "click Type: Number", "click text box: 1", "key BACKSPACE", "type abc", "click Apply");
        ui.run("click Actions");
        add("wait", "Wait");
        // A bad value is refused with its message, and no Per step outside a counted timer.
        String view = ui.run("click Edit", "click Seconds: 1", "click text box", "key ctrl+A", "type abc", "click Use value");
        shows(view, "text: Seconds must be a number.");
        assertFalse(view.contains("[Per step]"), view);
        shows(ui.run("click text box", "key ctrl+A", "type 99", "click Use value"), "text: Seconds: use 0 to 60.");
        // Only compatible variables are offered.
        view = shows(ui.run("click Variable"), "[delay = 3.0]");
        assertFalse(view.contains("label = abc"), view);
        shows(ui.run("click delay = 3.0"), "[Variable: delay]", "text: Current: Variable: delay = 3.0");
        shows(ui.run("click Use value", "click Apply"), "[Wait  $delay s]");
        // Per step inside a counted timer: one value for each step.
        ui.run("click Wait  $delay s", "key DELETE");
        ui.run("click Add", "click text box", "type timer", "click Start sub timer", "click Timer type", "click One time",
                "click Counted loop", "click Use value", "click Apply", "click For each step: step (0)");
        ui.run("click Add", "click text box", "type wait", "click Wait", "click Seconds: 1", "click Per step", "click Value for each step");
        ui.run("click Step 2", "click text box", "key ctrl+A", "type 3", "click Use value");
        shows(ui.run("click Use step value", "click Use value", "click Apply"), "[Wait  Per step: [1, 3, 1, 1, 1] s]");
    }

    @Test
    void keysSelectMoveEditAndRemoveRows() {
        add("wait", "Wait");
        add("group", "Action group");
        assertEquals("[Wait  1 s]\n[Action group [Sequence]]\n[Sequence actions (0)]\n", rows(ui.run("tick 1")));
        assertEquals("[Action group [Sequence]]\n[Sequence actions (0)]\n[Wait  1 s]\n", rows(ui.run("key shift+UP")));
        assertEquals("[Wait  1 s]\n[Action group [Sequence]]\n[Sequence actions (0)]\n", rows(ui.run("key shift+DOWN")));
        // Up selects the row above; Enter edits it.
        shows(ui.run("key UP", "key ENTER"), "screen: Configure action", "[Action: Wait] inactive");
        // Right goes into the group's branch, Left back to its owner; M opens Move there.
        ui.run("click Cancel", "key DOWN", "key RIGHT", "key LEFT");
        shows(ui.run("key M"), "screen: Move to which sequence?");
        assertEquals("[Wait  1 s]\n", rows(ui.run("click Back", "key DELETE")));
    }

    @Test
    void rowsAreDraggedOntoRowsAndBranches() {
        add("wait", "Wait");
        add("group", "Action group");
        // Onto a branch: nested in it, with the hint while dragging.
        shows(drag("Wait  1 s", "Sequence actions (0)", 10, false), "text: Inside Sequence actions (0)");
        Minecraft minecraft = ui.host().minecraft();
        minecraft.mouseRelease(minecraft.mouseX(), minecraft.mouseY(), 0);
        assertEquals("[Action group [Sequence]]\n[Sequence actions (1)]\n[Wait  1 s]\n", rows(ui.run("tick 1")));
        // Onto the upper half of a row: before it.
        shows(drag("Wait  1 s", "Action group [Sequence]", 3, false), "text: Before Action group [Sequence]");
        minecraft.mouseRelease(minecraft.mouseX(), minecraft.mouseY(), 0);
        assertEquals("[Wait  1 s]\n[Action group [Sequence]]\n[Sequence actions (0)]\n", rows(ui.run("tick 1")));
        // Onto the lower half: after it. Escape cancels a drag.
        drag("Wait  1 s", "Action group [Sequence]", 17, false);
        ui.run("key ESCAPE");
        minecraft.mouseRelease(minecraft.mouseX(), minecraft.mouseY(), 0);
        assertEquals("[Wait  1 s]\n[Action group [Sequence]]\n[Sequence actions (0)]\n", rows(ui.run("tick 1")));
        assertEquals("[Action group [Sequence]]\n[Sequence actions (0)]\n[Wait  1 s]\n",
                rows(drag("Wait  1 s", "Action group [Sequence]", 17, true)));
    }

    @Test
    void actionsNestAtMostEightLevels() {
        add("group", "Action group");
        for (int level = 2; level <= 8; level++) {
            ui.run("click Sequence actions (0)");
            add("group", "Action group");
        }
        ui.run("click Action group [Sequence]");
        add("group", "Action group", "click At the end of the main sequence");
        // The last group cannot go into the eighth level's branch, by drag or by the Move dialog.
        AbstractWidget last = ui.host().minecraft().f_91080_.m_6702_().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(row -> row.m_6035_().getString().equals("Action group [Sequence]"))
                .reduce((first, second) -> second).orElseThrow();
        String before = rows(ui.run("tick 1"));
        ui.press(last);
        Minecraft minecraft = ui.host().minecraft();
        AbstractWidget deepest = ui.widget("Sequence actions (0)");
        minecraft.mousePress(last.m_252754_() + 200, last.m_252907_() + 10, 0);
        minecraft.mouseMove(last.m_252754_() + 200, deepest.m_252907_() + 10);
        shows(ui.run("tick 1"), "text: Actions may nest at most 8 levels.");
        minecraft.mouseRelease(last.m_252754_() + 200, deepest.m_252907_() + 10, 0);
        String view = shows(ui.run("tick 1"), "text: Actions may nest at most 8 levels.");
        assertEquals(before, rows(view));
        view = ui.run("click Move");
        assertEquals(8, Ui.lines(view).stream().filter(line -> line.matches("  \\[(Main sequence|Action group.*)\\]")).count(), view);
        assertFalse(view.contains("Sequence actions / ".repeat(7) + "Action group"), view);
    }
}
