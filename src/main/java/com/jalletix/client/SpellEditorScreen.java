/*
 * Edits one spell on the client. The constructor takes deep copies of a SpellDefinition's
 * variables and actions, and every widget works on those copies until Save builds a validated
 * SpellDefinition and hands it to SpellBookClient.save. Actions form a JSON tree in which
 * branching action types own child arrays; flatten turns that tree into Row entries, skipping
 * folded parts, and the row list, page and selected index drive both drawing and mouse or keyboard
 * editing. Structural moves from buttons, keys, the Move menus or drag and drop all go through
 * performMove and ActionTree, and reveal unfolds the path so the selection follows the moved
 * action. The three tabs can be reordered for this session only, and refresh rebuilds every widget
 * from the current fields after each change.
 */
package com.jalletix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.ActionTree;
import com.jalletix.custom.SpellDefinition;
import com.jalletix.custom.SpellValidation;
import com.jalletix.custom.TimerNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import org.lwjgl.glfw.GLFW;

/**
 * Cooldown and range are kept as raw text, so invalid input stays in the fields until definition()
 * parses it.
 */
final class SpellEditorScreen extends BookScreen {
    /**
     * Declaration order is only the default; the order on screen comes from tabOrder.
     */
    private enum Tab { ACTIONS, VARIABLES, SETTINGS }

    private final SpellBookScreen parent;
    final UUID id;
    /**
     * Working copy of the variables; it is deep-copied in the constructor and again in
     * definition(), so edits never reach the source definition or a built spell.
     */
    final JsonObject variables;
    /**
     * Top-level action sequence. Nested sequences live inside action objects under branch keys,
     * and rows, fold state and drop targets all refer to these JSON objects and arrays directly.
     */
    final JsonArray actions = new JsonArray();
    String name;
    private String cooldown;
    private String range;
    private String icon;
    private String school;
    /**
     * JSON of the last state known to be stored; dirty() compares against it.
     */
    private String savedJson;
    /**
     * True for a spell that has never been saved, which keeps dirty() true whatever the content.
     */
    private boolean fresh;
    /**
     * Set while a save request is outstanding; it disables Save and Back and makes m_7379_ return
     * early.
     */
    private boolean saving;
    private Tab tab = Tab.ACTIONS;
    /**
     * On the Actions tab, page and selected index into rows; on the Variables tab they index into
     * the variable names. Both are clamped whenever widgets are rebuilt.
     */
    private int page;
    private int selected;
    /**
     * Visible outline of the action tree, rebuilt by actionRows. It includes branch rows but not
     * the contents of collapsed parts.
     */
    private List<Row> rows = List.of();
    /**
     * Mutable so tabs can be reordered; a tab's index in this list decides where its button is
     * placed.
     */
    private final List<Tab> tabOrder = new ArrayList<>(List.of(Tab.ACTIONS, Tab.VARIABLES, Tab.SETTINGS));
    private final ActionFoldState folds = new ActionFoldState();
    /**
     * Maps each action row widget to its row index. Lookups are by identity, so the focused widget
     * in m_7933_ resolves to its own row; the map is cleared on every rebuild.
     */
    private final Map<GuiEventListener, Integer> actionRowWidgets = new IdentityHashMap<>();
    /**
     * Set on press. A grab turns into a drag only after 5 pixels of travel.
     */
    private JsonObject grabbedAction;
    private Tab grabbedTab;
    /**
     * Press position, used to measure the drag threshold.
     */
    private double grabX;
    private double grabY;
    /**
     * Latest drag position, read by updatePageHover.
     */
    private double dragX;
    private double dragY;
    private boolean rowDragging;
    private boolean tabDragging;
    /**
     * Slot a dragged tab would be inserted at, clamped to 0..2.
     */
    private int tabDropSlot;
    /**
     * Page-turn hover state: the arrow direction currently hovered (-1, 0 or 1) and the nanoTime
     * at which that hover began.
     */
    private int hoverPageDirection;
    private long hoverPageStarted;

    /**
     * Numbers become text for the input fields, and savedJson is taken from the given definition,
     * so an existing spell that has not been changed starts clean.
     */
    SpellEditorScreen(SpellBookScreen parent, SpellDefinition definition, boolean fresh) {
        super("Spell editor");
        this.parent = parent;
        id = definition.id();
        name = definition.name();
        cooldown = Double.toString(definition.cooldownSeconds());
        range = Double.toString(definition.rangeBlocks());
        icon = definition.icon();
        school = definition.school();
        variables = definition.variables().deepCopy();
        definition.actions().forEach(action -> actions.add(action.deepCopy()));
        savedJson = definition.toJson();
        this.fresh = fresh;
    }

    /**
     * Rebuilds every widget for the current tab. refresh runs this again after each state change,
     * so button labels and enabled states always reflect the current fields.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Row widgets from the previous build are discarded, so their keys must go or focus could
        // map to the wrong row.
        actionRowWidgets.clear();
        // Three tab buttons share the width with two 4-pixel gaps. With span 300, third is 97 and
        // the slots start at left, left+101 and left+202.
        int third = (span - 8) / 3;
        for (int index = 0; index < tabOrder.size(); index++) {
            Tab item = tabOrder.get(index);
            button((item == tab ? "> " : "") + tabLabel(item), left + index * (third + 4), 40,
                third, () -> switchTab(item))
                .m_257544_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237113_("Drag to rearrange tabs. Alt+Left/Right moves the active tab.")));
        }
        if (tab == Tab.SETTINGS) settings();
        else if (tab == Tab.ACTIONS) actionRows();
        else variableRows();
        // Two footer buttons split the width around one 4-pixel gap.
        int footerWidth = (span - 4) / 2;
        button("Save", left, f_96544_ - 29, footerWidth, this::save).f_93623_ = !saving;
        button("Back", left + footerWidth + 4, f_96544_ - 29, footerWidth, this::m_7379_)
            .f_93623_ = !saving;
    }

    void refresh() { m_232761_(); }
    void receiveStatus(String message) { status = message; }
    @Override protected String heading() { return "Spell: " + name; }

    /**
     * Page and selection are reset because on each tab they index a different list.
     */
    private void switchTab(Tab next) {
        tab = next;
        page = 0;
        selected = 0;
        refresh();
    }

    private static String tabLabel(Tab tab) {
        return switch (tab) {
            case ACTIONS -> "Actions";
            case VARIABLES -> "Variables";
            case SETTINGS -> "Settings";
        };
    }

    /**
     * Each input writes straight back into its string field; nothing is parsed until definition().
     */
    private void settings() {
        int fieldsWidth = span - 76;
        input("Spell name", name, left, 82, fieldsWidth, value -> name = value);
        // The two numeric inputs split the field width around an 8-pixel gap.
        int half = (fieldsWidth - 8) / 2;
        input("Cooldown seconds", cooldown, left, 121, half, value -> cooldown = value);
        input("Range blocks", range, left + half + 8, 121, half, value -> range = value);
        String schoolName = SpellSchoolNames.displayName(school);
        int schoolWidth = span - 102;
        // Each picker receives a callback that updates the school field. The tooltip shows both
        // the display name and the stored value.
        button(f_96547_.m_92834_(schoolName, schoolWidth - 10), left, 161, schoolWidth,
                () -> f_96541_.m_91152_(new SpellSchoolPickerScreen(this, school, value -> school = value)))
                .m_257544_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237113_(
                        schoolName + "\nStored value: " + school
                                + "\nChoose a school or enter a registered ID. Unregistered names use General."
                )));
        button("Choose icon", left + span - 98, 161, 98,
                () -> f_96541_.m_91152_(new SpellIconPickerScreen(this, icon, value -> icon = value)));
    }

    /**
     * Rows are 22 pixels apart below a 158-pixel reserve. A height of 400 gives (400-158)/22 = 11
     * rows, and very short screens still get one row.
     */
    private int rowsPerPage() { return Math.max(1, (f_96544_ - 158) / 22); }

    /**
     * Builds the visible outline and clamps page and selection to it. It then adds a row widget
     * for each row on the current page, plus the action buttons.
     */
    private void actionRows() {
        ArrayList<Row> collected = new ArrayList<>();
        flatten(actions, 0, collected, false);
        rows = collected;
        int count = rowsPerPage();
        // Clamps to the last page: 25 rows at 11 per page give (25-1)/11 = 2. With no rows, Java's
        // truncating division gives 0.
        page = Math.min(page, Math.max(0, (rows.size() - 1) / count));
        // Even with no rows this yields 0, so later code checks rows.isEmpty before it trusts
        // selected.
        selected = Math.max(0, Math.min(selected, rows.size() - 1));
        for (int i = page * count; i < Math.min(rows.size(), (page + 1) * count); i++) {
            int rowIndex = i;
            Row row = rows.get(i);
            String text = row.label();
            // A folded action row shows how many actions it hides, summed with
            // ActionFoldState.actionCount over each of its branch arrays that exists.
            if (row.action() != null && collapsed(row)) {
                int hidden = ActionCatalog.find(row.action().get("type").getAsString()).orElseThrow().branches().stream()
                    .map(row.action()::getAsJsonArray)
                    .filter(Objects::nonNull)
                    .mapToInt(ActionFoldState::actionCount)
                    .sum();
                text += " (" + hidden + " hidden actions)";
            }
            // Row y repeats on every page through i % count. rowIndex is captured so that a click
            // selects that exact row.
            ActionTreeRow rowButton = m_142416_(new ActionTreeRow(
                left, 68 + i % count * 22, span, row.depth(), text,
                selected == i, expandable(row), collapsed(row), () -> { selected = rowIndex; refresh(); }
            ));
            actionRowWidgets.put(rowButton, rowIndex);
        }
        // current is null for an empty outline. Edit, Remove, Move, Up and Down are enabled only
        // on action rows, never on branch rows.
        Row current = rows.isEmpty() ? null : rows.get(selected);
        boolean action = current != null && current.action() != null;
        // Six buttons share the width with five 4-pixel gaps.
        int part = (span - 20) / 6;
        button("Add", left, f_96544_ - 87, part, this::addAction);
        button("Edit", left + part + 4, f_96544_ - 87, part,
            () -> f_96541_.m_91152_(new ActionFieldsScreen(this, current.action()))).f_93623_ = action;
        button("Remove", left + 2 * (part + 4), f_96544_ - 87, part, this::removeAction).f_93623_ = action;
        button("Move", left + 3 * (part + 4), f_96544_ - 87, part,
            this::chooseMove).f_93623_ = action;
        // Up and Down only swap neighbours within the same sequence; moving across sequences goes
        // through Move or dragging.
        button("Up", left + 4 * (part + 4), f_96544_ - 87, part, () -> moveAction(-1))
            .f_93623_ = action && current.index() > 0;
        button("Down", left + 5 * (part + 4), f_96544_ - 87, part, () -> moveAction(1))
            .f_93623_ = action && current.index() + 1 < current.parent().size();
        pager(rows.size());
        button("Fold all", left + span - 144, f_96544_ - 64, 70, () -> foldAll(true))
            .m_257544_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237113_(
                "Fold every group and branch. Actions still execute.")));
        button("Unfold all", left + span - 70, f_96544_ - 64, 70, () -> foldAll(false));
    }

    /**
     * Ignores folds, for callers that must visit every action in the tree.
     */
    private void flatten(JsonArray source, int depth, List<Row> target) {
        flatten(source, depth, target, true);
    }

    /**
     * Walks the tree depth first. Each action adds its own row, then for each catalog branch a
     * branch row at depth+1 followed by that branch's actions at depth+2. For example, a top-level
     * if with one child under actions yields: the if at 0, Then actions (1) at 1, the child at 2,
     * Else actions (0) at 1.
     */
    private void flatten(JsonArray source, int depth, List<Row> target, boolean includeCollapsed) {
        for (int i = 0; i < source.size(); i++) {
            JsonObject action = source.get(i).getAsJsonObject();
            String type = action.get("type").getAsString();
            // An unknown type still gets a row, but no branch rows.
            ActionCatalog.Entry metadata = ActionCatalog.find(type).orElse(null);
            // Action rows keep their array and index so that remove and move can address them.
            target.add(new Row(source, i, action, null, actionLabel(action), depth));
            // When folds are honoured, a collapsed action hides all of its branch rows.
            if (metadata == null || !includeCollapsed && folds.isCollapsed(action)) continue;
            for (String branch : metadata.branches()) {
                JsonArray children = action.getAsJsonArray(branch);
                // A missing branch array is created and stored in the action, so later lookups of
                // a visited branch return an array.
                if (children == null) {
                    children = new JsonArray();
                    action.add(branch, children);
                }
                String branchText = branchLabel(action, branch);
                // Branch rows reuse the owner's array and index, so parent() and index() of a
                // branch row point at the owning action.
                target.add(new Row(source, i, null, children, branchText + " (" + children.size() + ")", depth + 1));
                // A collapsed branch keeps its own row but hides its children.
                if (!includeCollapsed && folds.isCollapsed(children)) continue;
                flatten(children, depth + 2, target, includeCollapsed);
            }
        }
    }

    /**
     * Builds the one-line description. Group, timer and if types get their own formats; other
     * types append one notable field.
     */
    private String actionLabel(JsonObject action) {
        String type = action.get("type").getAsString();
        String label = ActionCatalog.find(type).map(ActionCatalog.Entry::label).orElse(type);
        if (type.equals("group")) {
            // A group shows its name when present, followed by the mode that groupMode resolves.
            return (action.has("name") ? valueLabel(action.get("name")) : "Action group")
                + " [" + groupMode(action) + "]";
        }
        if (type.equals("startTimer")) {
            // The timer text depends on timerType, which ActionPresentation resolves against the
            // variables; it defaults to once.
            String timerType = ActionPresentation.resolvedText(action, variables, "timerType", "once");
            // A counted timer with count 3 and interval 0.5 reads like Timer: name [Counted 3
            // times, index, every 0.5 s], with each value as valueLabel renders it.
            if (timerType.equals("counted")) {
                return "Timer: " + TimerNames.name(action)
                    + " [Counted " + valueLabel(fieldValue(action, "count")) + " times, "
                    + valueLabel(fieldValue(action, "index")) + ", every "
                    + valueLabel(fieldValue(action, "interval")) + " s]";
            }
            // Non-counted timers show the interval when looping and the delay otherwise. The delay
            // is worded as a cast age when clock resolves to cast.
            boolean loop = timerType.equals("loop");
            boolean castClock = ActionPresentation.resolvedText(action, variables, "clock", "relative").equals("cast");
            return "Timer: " + TimerNames.name(action)
                + (loop ? " [Loop every " : castClock ? " [At cast age " : " [Once after ")
                + valueLabel(fieldValue(action, loop ? "interval" : "delay")) + " s]";
        }
        if (type.equals("stopTimer")) {
            String target = valueLabel(fieldValue(action, "timer"));
            return "Stop timer: " + (target.equals("current") ? "Current timer" : target);
        }
        if (type.equals("if")) {
            // raw is the stored or default condition, and the resolved text picks the wording.
            // When raw is a JSON object, its own label is appended in brackets.
            JsonElement raw = fieldValue(action, "condition");
            String condition = ActionPresentation.resolvedText(action, variables, "condition", "");
            String detail = switch (condition) {
                case "unitAlive" -> "current unit is alive";
                case "unitEnemy" -> "current unit is an enemy";
                case "effectExists" -> "effect " + valueLabel(fieldValue(action, "effect")) + " exists";
                default -> valueLabel(raw);
            };
            return "If: " + detail + (raw.isJsonObject() ? " [" + valueLabel(raw) + "]" : "");
        }
        // Only the first present key among saveAs, effect, amount and seconds is appended, in that
        // order of priority.
        if (action.has("saveAs")) label += "  [" + valueLabel(action.get("saveAs")) + "]";
        else if (action.has("effect")) label += "  " + valueLabel(action.get("effect"));
        else if (action.has("amount")) label += "  " + valueLabel(action.get("amount"));
        else if (action.has("seconds")) label += "  " + valueLabel(action.get("seconds")) + " s";
        return label;
    }

    /**
     * Returns the action's own value, or else the catalog default for that field. An unknown type,
     * or a field not listed in the catalog, throws NoSuchElementException from orElseThrow.
     */
    private static JsonElement fieldValue(JsonObject action, String name) {
        if (action.has(name)) return action.get(name);
        return ActionCatalog.find(action.get("type").getAsString()).orElseThrow().fields().stream()
            .filter(field -> field.name().equals(name)).findFirst().orElseThrow().defaultValue();
    }

    /**
     * Any value other than a resolved parallel is shown as Sequence.
     */
    private String groupMode(JsonObject action) {
        return ActionPresentation.resolvedText(action, variables, "mode", "sequence").equals("parallel")
            ? "Parallel" : "Sequence";
    }

    /**
     * A branch row can fold only when it has children. An action row can fold when its catalog
     * type declares branches; unknown types never fold.
     */
    private boolean expandable(Row row) {
        if (row.branch() != null) return !row.branch().isEmpty();
        return ActionCatalog.find(row.action().get("type").getAsString())
            .map(entry -> !entry.branches().isEmpty()).orElse(false);
    }

    private boolean collapsed(Row row) { return folds.isCollapsed(rowKey(row)); }

    /**
     * The row list from before the toggle is kept so restoreFoldSelection can map the selection
     * onto the new outline.
     */
    private void toggleCollapsed(Row row) {
        if (!expandable(row)) return;
        var before = rows;
        folds.toggle(rowKey(row));
        restoreFoldSelection(before, rowKey(row));
    }

    /**
     * The drag is cancelled first, because folding changes which rows exist.
     */
    private void foldAll(boolean collapse) {
        var before = rows;
        // The selected row's key is the anchor; an empty outline passes null.
        Object anchor = before.isEmpty() ? null : rowKey(before.get(selected));
        clearDrag();
        if (collapse) {
            folds.collapseAll(actions);
        } else {
            folds.expandAll();
        }
        restoreFoldSelection(before, anchor);
        status = collapse
            ? "All branches folded. Folded actions still run."
            : "All branches unfolded.";
    }

    /**
     * Fold state and anchors use the branch array for branch rows and the action object for action
     * rows.
     */
    private static JsonElement rowKey(Row row) {
        return row.branch() != null ? row.branch() : row.action();
    }

    /**
     * Rebuilds the visible outline after a fold change and lets OutlineSelection.restore place the
     * anchor in it. A negative result is clamped to 0, and the page follows the selection.
     */
    private void restoreFoldSelection(List<Row> before, Object anchor) {
        var after = new ArrayList<Row>();
        flatten(actions, 0, after, false);
        selected = Math.max(0, OutlineSelection.restore(outlineItems(before), outlineItems(after), anchor));
        page = selected / rowsPerPage();
        refresh();
    }

    /**
     * Reduces rows to pairs of key and depth, the only data OutlineSelection receives.
     */
    private static List<OutlineSelection.Item> outlineItems(List<Row> source) {
        return source.stream()
            .map(row -> new OutlineSelection.Item(rowKey(row), row.depth()))
            .toList();
    }

    /**
     * Labels specific to the owner's type take precedence; otherwise the branch key picks a
     * generic label, and any other key reads Do actions.
     */
    private String branchLabel(JsonObject owner, String branch) {
        String type = owner.get("type").getAsString();
        if (type.equals("group")) return groupMode(owner) + " actions";
        if (type.equals("atPoints")) return "At each point";
        if (type.equals("forEachEffect")) return "For each effect (current point = effect position)";
        // A counted timer labels its actions branch with the per-step index value.
        if (type.equals("startTimer") && branch.equals("actions")
            && ActionPresentation.resolvedText(owner, variables, "timerType", "once").equals("counted")) {
            return "For each step: " + valueLabel(fieldValue(owner, "index"));
        }
        if (type.equals("randomChoice")) return "Choose one action";
        if (type.equals("if") && branch.equals("actions")) return "Then actions";
        return switch (branch) {
            case "onHit" -> "On hit";
            case "otherwise" -> "Else actions";
            case "onFinish" -> "When timer finishes";
            default -> "Do actions";
        };
    }

    static String valueLabel(JsonElement element) { return ActionPresentation.value(element); }

    /**
     * Chooses the target sequence for a new action. An empty outline uses the main sequence, a
     * selected branch row uses that branch, and an action without branches uses its enclosing
     * sequence. A branching action opens a menu.
     */
    private void addAction() {
        if (rows.isEmpty()) {
            chooseAction(actions);
            return;
        }
        Row row = rows.get(selected);
        if (row.branch() != null) {
            chooseAction(row.branch());
            return;
        }
        ActionCatalog.Entry entry = ActionCatalog.find(row.action().get("type").getAsString()).orElseThrow();
        if (entry.branches().isEmpty()) {
            chooseAction(row.parent());
            return;
        }
        // The menu offers the enclosing sequence, each of the action's own branches, and the main
        // sequence.
        List<BookChoiceScreen.Choice> choices = new ArrayList<>();
        choices.add(new BookChoiceScreen.Choice("At the end of this sequence",
            () -> chooseAction(row.parent())));
        for (String branch : entry.branches()) {
            choices.add(new BookChoiceScreen.Choice("Inside: " + branchLabel(row.action(), branch),
                () -> chooseAction(row.action().getAsJsonArray(branch))));
        }
        choices.add(new BookChoiceScreen.Choice("At the end of the main sequence",
            () -> chooseAction(actions)));
        f_96541_.m_91152_(new BookChoiceScreen(this, "Where to add the action?", choices));
    }

    /**
     * ActionFieldsScreen receives the destination array here, whereas Edit passes an existing
     * action object.
     */
    private void chooseAction(JsonArray destination) {
        f_96541_.m_91152_(new ActionFieldsScreen(this, destination));
    }

    /**
     * Collects distinct saveAs labels across the whole tree, folded parts included, in tree order.
     */
    List<String> handles() {
        ArrayList<Row> all = new ArrayList<>();
        flatten(actions, 0, all);
        return all.stream().filter(r -> r.action() != null && r.action().has("saveAs"))
            .map(r -> valueLabel(r.action().get("saveAs"))).distinct().toList();
    }

    /**
     * Walks the whole tree the same way for startTimer actions; a name that occurs more than once
     * is listed once.
     */
    List<String> timerNames() {
        ArrayList<Row> all = new ArrayList<>();
        flatten(actions, 0, all);
        return all.stream()
            .filter(row -> row.action() != null
                && row.action().get("type").getAsString().equals("startTimer"))
            .map(row -> TimerNames.name(row.action())).distinct().toList();
    }

    /**
     * Deletes the selected action, asking for confirmation only when one of its branches holds
     * actions.
     */
    private void removeAction() {
        Row row = rows.get(selected);
        Runnable remove = () -> {
            // Removing the action from its parent array takes its whole subtree with it.
            row.parent().remove(row.index());
            // The selection steps back one row so it lands next to where the removed action was.
            selected = Math.max(0, selected - 1);
            // Clamps the page using the old row count minus one. With 12 rows at 11 per page,
            // (12-2)/11 = 0, so removing the only row on page 1 returns to page 0.
            page = Math.min(page, Math.max(0, (rows.size() - 2) / rowsPerPage()));
            // Reopens this editor, which also replaces the confirm dialog when one was shown.
            f_96541_.m_91152_(this);
        };
        // Nested means at least one branch array of the action is non-empty.
        boolean nested = ActionCatalog.find(row.action().get("type").getAsString()).orElseThrow().branches().stream()
            .anyMatch(branch -> row.action().getAsJsonArray(branch).size() > 0);
        if (!nested) {
            remove.run();
            return;
        }
        // Cancelling returns to the editor unchanged.
        f_96541_.m_91152_(new net.minecraft.client.gui.screens.ConfirmScreen(confirmed -> {
            if (confirmed) remove.run();
            else f_96541_.m_91152_(this);
        }, net.minecraft.network.chat.Component.m_237113_("Remove this action?"),
            net.minecraft.network.chat.Component.m_237113_("Its nested actions will also be removed.")));
    }

    /**
     * Shifts an action one place within its own sequence. Down passes index+2 and up passes
     * index-1: for b at index 1 in [a,b,c,d], that is slot 3 or slot 0, with b still counted in
     * the array.
     */
    private void moveAction(int offset) {
        if (rows.isEmpty()) return;
        Row row = rows.get(selected);
        // Branch rows and moves past either end of the sequence are ignored.
        if (row.action() == null || row.index() + offset < 0
            || row.index() + offset >= row.parent().size()) return;
        performMove(row.action(), row.parent(), row.index() + (offset > 0 ? 2 : -1));
    }

    /**
     * Runs the move through ActionTree with the spell depth limit. In both outcomes reveal unfolds
     * the path and selects the action, so a rejected move still shows the action beside the error.
     */
    private void performMove(JsonObject action, JsonArray destination, int insertion) {
        ActionTree.MoveResult result = ActionTree.move(actions, action, destination, insertion, SpellValidation.MAX_DEPTH);
        if (!result.accepted()) {
            reveal(action);
            status = result.error();
            refresh();
            return;
        }
        reveal(action);
        // moved false means the move was accepted but the action stayed where it was.
        status = result.moved()
            ? "Action moved. Save to keep this change."
            : "Action is already at that position.";
        refresh();
    }

    /**
     * Unfolds every ancestor of the action, then selects its row and page in the new outline,
     * matching by identity. If the action is not found, the selection stays as it was.
     */
    void reveal(JsonObject action) {
        expandPath(actions, action);
        var next = new ArrayList<Row>();
        flatten(actions, 0, next, false);
        for (int index = 0; index < next.size(); index++) {
            if (next.get(index).action() == action) {
                selected = index;
                page = index / rowsPerPage();
                break;
            }
        }
    }

    /**
     * Depth-first search. On the way back from a hit it unfolds each ancestor action and the
     * branch that holds the path, leaving sibling folds untouched.
     */
    private boolean expandPath(JsonArray source, JsonObject target) {
        for (JsonElement element : source) {
            JsonObject action = element.getAsJsonObject();
            if (action == target) return true;
            for (String branch : ActionCatalog.find(action.get("type").getAsString())
                .orElseThrow().branches()) {
                JsonArray children = action.getAsJsonArray(branch);
                // Null branch arrays are skipped during this search.
                if (children != null && expandPath(children, target)) {
                    folds.setCollapsed(action, false);
                    folds.setCollapsed(children, false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists the sequences the selected action may move into. A sequence is offered only when
     * ActionTree.problem reports nothing for slot 0 in it.
     */
    private void chooseMove() {
        if (rows.isEmpty() || rows.get(selected).action() == null) return;
        JsonObject source = rows.get(selected).action();
        List<BookChoiceScreen.Choice> destinations = new ArrayList<>();
        addMoveDestination(destinations, source, actions, "Main sequence");
        // Visits every branch in the tree and labels it with the chain of action and branch labels
        // joined by " / ".
        collectMoveDestinations(actions, source, "", destinations);
        f_96541_.m_91152_(new BookChoiceScreen(this, "Move to which sequence?", destinations));
    }

    private void collectMoveDestinations(
        JsonArray sequence, JsonObject source, String prefix, List<BookChoiceScreen.Choice> destinations
    ) {
        for (JsonElement element : sequence) {
            JsonObject action = element.getAsJsonObject();
            String path = prefix + actionLabel(action);
            for (String branch : ActionCatalog.find(action.get("type").getAsString())
                .orElseThrow().branches()) {
                JsonArray children = action.getAsJsonArray(branch);
                String branchPath = path + " / " + branchLabel(action, branch);
                // Offers this branch and then recurses, so nested branches follow their parent in
                // the list.
                addMoveDestination(destinations, source, children, branchPath);
                collectMoveDestinations(children, source, branchPath + " / ", destinations);
            }
        }
    }

    private void addMoveDestination(
        List<BookChoiceScreen.Choice> choices, JsonObject source, JsonArray destination, String label
    ) {
        // Testing slot 0 decides whether the sequence as a whole is offered.
        if (ActionTree.problem(actions, source, destination, 0, SpellValidation.MAX_DEPTH) != null) return;
        choices.add(new BookChoiceScreen.Choice(label, () -> chooseMovePosition(source, destination, label)));
    }

    /**
     * Lists insertion slots: 0 for the start, then index+1 after each other item. The source
     * itself is skipped, and items are numbered by array position, so with the source at index 1
     * the list jumps from After 1 to After 3.
     */
    private void chooseMovePosition(JsonObject source, JsonArray destination, String destinationName) {
        List<BookChoiceScreen.Choice> positions = new ArrayList<>();
        positions.add(new BookChoiceScreen.Choice("At the start", () -> {
            performMove(source, destination, 0);
            // performMove has already updated the state; this only returns to the editor.
            f_96541_.m_91152_(this);
        }));
        for (int index = 0; index < destination.size(); index++) {
            if (destination.get(index) == source) continue;
            int insertion = index + 1;
            String label = "After " + (index + 1) + ": "
                + actionLabel(destination.get(index).getAsJsonObject());
            positions.add(new BookChoiceScreen.Choice(label, () -> {
                performMove(source, destination, insertion);
                f_96541_.m_91152_(this);
            }));
        }
        f_96541_.m_91152_(new BookChoiceScreen(this, "Position: " + destinationName, positions));
    }

    /**
     * Variable names come from the working copy in key order; paging and the clamping of selection
     * mirror actionRows.
     */
    private void variableRows() {
        List<String> names = new ArrayList<>(variables.keySet());
        int count = rowsPerPage();
        page = Math.min(page, Math.max(0, (names.size() - 1) / count));
        selected = Math.max(0, Math.min(selected, names.size() - 1));
        for (int i = page * count; i < Math.min(names.size(), (page + 1) * count); i++) {
            int row = i;
            String key = names.get(i);
            String text = (selected == i ? "> " : "  ") + key + " = " + valueLabel(variables.get(key));
            button(f_96547_.m_92834_(text, span - 10), left, 68 + i % count * 22, span, () -> {
                selected = row;
                refresh();
            });
        }
        int part = (span - 8) / 3;
        // Add passes null in place of a name; Edit passes the selected name.
        button("Add variable", left, f_96544_ - 87, part, () -> f_96541_.m_91152_(new VariableScreen(this, null)));
        button("Edit", left + part + 4, f_96544_ - 87, part,
            () -> f_96541_.m_91152_(new VariableScreen(this, names.get(selected)))).f_93623_ = !names.isEmpty();
        // Removal is refused while any action still holds a var reference to this name, so no
        // action is left pointing at a missing variable.
        button("Remove", left + 2 * (part + 4), f_96544_ - 87, part, () -> {
            String variable = names.get(selected);
            if (references(actions, variable)) {
                status = "This variable is used by an action. Change those fields first.";
                return;
            }
            variables.remove(variable);
            page = 0;
            refresh();
        }).f_93623_ = !names.isEmpty();
        pager(names.size());
    }

    /**
     * Searches objects and arrays recursively for a var key equal to the name; primitives never
     * match.
     */
    static boolean references(JsonElement element, String variable) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("var") && object.get("var").getAsString().equals(variable)) return true;
            return object.entrySet().stream().anyMatch(entry -> references(entry.getValue(), variable));
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) if (references(child, variable)) return true;
        }
        return false;
    }

    /**
     * Rewrites every matching var value. An object whose own var matched is not searched further;
     * all other objects and arrays are walked fully.
     */
    static void renameReferences(JsonElement element, String from, String to) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("var") && object.get("var").getAsString().equals(from)) {
                object.addProperty("var", to);
            } else {
                object.entrySet().forEach(entry -> renameReferences(entry.getValue(), from, to));
            }
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(child -> renameReferences(child, from, to));
        }
    }

    /**
     * Page count is a rounded-up division with a minimum of one: 23 items at 11 per page give 3.
     * Turning a page also selects the first item on the new page.
     */
    private void pager(int total) {
        int pages = Math.max(1, (total + rowsPerPage() - 1) / rowsPerPage());
        page = Math.min(page, pages - 1);
        button("<", left, f_96544_ - 64, 26, () -> { page--; selected = page * rowsPerPage(); refresh(); })
            .f_93623_ = page > 0;
        button(">", left + 30, f_96544_ - 64, 26, () -> { page++; selected = page * rowsPerPage(); refresh(); })
            .f_93623_ = page + 1 < pages;
    }

    /**
     * Returns -1 outside the band from 40 to 60 or inside a 4-pixel gap. With span 300, third is
     * 97, so x = left+99 gives slot 0 but lies past its 97-pixel button.
     */
    private int tabAt(double mouseX, double mouseY) {
        if (mouseY < 40.0 || mouseY >= 60.0 || mouseX < left || mouseX >= left + span) return -1;
        int third = (span - 8) / 3;
        int slot = Math.min(2, (int)(mouseX - left) / (third + 4));
        return mouseX < left + slot * (third + 4) + third ? slot : -1;
    }

    /**
     * Rows are 20 pixels tall with 2-pixel gaps. A point in a gap, below the page's rows, or past
     * the last row gives -1, and only the Actions tab has rows.
     */
    private int rowAt(double mouseX, double mouseY) {
        if (tab != Tab.ACTIONS || mouseX < left || mouseX >= left + span || mouseY < 68.0) return -1;
        int local = (int)(mouseY - 68.0) / 22;
        if (local >= rowsPerPage() || mouseY >= 68 + local * 22 + 20) return -1;
        int index = page * rowsPerPage() + local;
        return index < rows.size() ? index : -1;
    }

    /**
     * A left press on a tab or an action row is consumed here and only records a grab; the release
     * decides between a click and a drag.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int mouseButton) {
        if (mouseButton == 0) {
            int slot = tabAt(mouseX, mouseY);
            if (slot >= 0) {
                // Switching tabs waits for the release, so a drag can reorder the tabs instead.
                grabbedTab = tabOrder.get(slot);
                tabDropSlot = slot;
                grabX = mouseX;
                grabY = mouseY;
                return true;
            }
            int index = rowAt(mouseX, mouseY);
            if (index >= 0) {
                selected = index;
                Row row = rows.get(index);
                // A press on the disclosure area folds or unfolds the row instead of grabbing it.
                if (expandable(row) && ActionTreeRow.disclosureHit(mouseX, left, row.depth())) {
                    clearDrag();
                    toggleCollapsed(row);
                    return true;
                }
                // Only action rows can be dragged; a press on a branch row only selects it.
                if (row.action() != null) {
                    grabbedAction = row.action();
                    grabX = mouseX;
                    grabY = mouseY;
                }
                refresh();
                return true;
            }
        }
        boolean handled = super.m_6375_(mouseX, mouseY, mouseButton);
        // Drop focus from a widget that is no longer among the screen's children.
        if (m_7222_() != null && !m_6702_().contains(m_7222_())) m_7522_(null);
        return handled;
    }

    /**
     * While a grab is held, it becomes a drag once the pointer has moved at least 5 pixels in x
     * plus y, and stays a drag from then on.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int mouseButton, double deltaX, double deltaY) {
        if (mouseButton == 0 && (grabbedTab != null || grabbedAction != null)) {
            dragX = mouseX;
            dragY = mouseY;
            boolean travelled = Math.abs(mouseX - grabX) + Math.abs(mouseY - grabY) >= 5.0;
            if (grabbedTab != null) {
                tabDragging |= travelled;
                // The drop slot follows x only and is clamped to the three slots.
                tabDropSlot = Math.max(0, Math.min(2,
                    (int)(mouseX - left) / ((span - 8) / 3 + 4)));
            } else {
                rowDragging |= travelled;
                updatePageHover();
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, mouseButton, deltaX, deltaY);
    }

    /**
     * dropAt reads grabbedAction, so the drop is computed before clearDrag clears the grab.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int mouseButton) {
        if (mouseButton == 0 && grabbedTab != null) {
            Tab released = grabbedTab;
            if (tabDragging) {
                // Remove, then insert at the slot: order [A,V,S] with A dropped on slot 2 becomes
                // [V,S] and then [V,S,A].
                tabOrder.remove(released);
                tabOrder.add(tabDropSlot, released);
                status = "Tab order changed for this editor session.";
                clearDrag();
                refresh();
            } else {
                // A tab press that never reached the drag threshold acts as a plain click.
                clearDrag();
                switchTab(released);
            }
            return true;
        }
        if (mouseButton == 0 && grabbedAction != null) {
            JsonObject released = grabbedAction;
            // A press without enough travel is a click: reveal and refresh only settle the
            // selection on that action.
            Drop drop = rowDragging ? dropAt(mouseX, mouseY) : null;
            clearDrag();
            if (drop != null) performMove(released, drop.destination(), drop.index());
            else {
                reveal(released);
                refresh();
            }
            return true;
        }
        return super.m_6348_(mouseX, mouseY, mouseButton);
    }

    /**
     * Resets the grab and drag flags and stops any page-turn hover. tabDropSlot and the stored
     * coordinates are overwritten on the next grab.
     */
    private void clearDrag() {
        grabbedTab = null;
        grabbedAction = null;
        tabDragging = false;
        rowDragging = false;
        hoverPageDirection = 0;
    }

    /**
     * y is where the indicator is drawn, intoBranch chooses a frame around the row over a single
     * line, and error is the ActionTree.problem message or null.
     */
    private record Drop(
        JsonArray destination, int index, int y, boolean intoBranch, String label, String error
    ) {}

    /**
     * Works out where a dragged action would land. Outside the list area, or over empty space on a
     * page that is not the last, there is no drop.
     */
    private Drop dropAt(double mouseX, double mouseY) {
        if (grabbedAction == null || mouseX < left || mouseX > left + span || mouseY < 65.0
            || mouseY >= f_96544_ - 90) return null;
        int count = rowsPerPage();
        // Points between 65 and 68 count as the first row.
        int local = Math.max(0, (int)(mouseY - 68.0) / 22);
        int index = page * count + local;
        if (local < count && index < rows.size()) {
            Row row = rows.get(index);
            int y = 68 + local * 22;
            if (row.branch() != null) {
                // Dropping on a branch row appends the action to the end of that branch.
                return drop(row.branch(), row.branch().size(), y, true, "Inside " + row.label());
            }
            // The upper ten pixels of an action row insert before it and the rest insert after it;
            // the line is drawn just above or just below the row.
            boolean before = mouseY < y + 10;
            return drop(row.parent(), row.index() + (before ? 0 : 1),
                before ? y - 1 : y + 20, false, (before ? "Before " : "After ") + row.label());
        }
        if ((page + 1) * count < rows.size()) return null; // only the last page accepts a drop past the end
        // Past the last row, the drop goes to the end of the main sequence even when the last row
        // is nested. The line is kept above the hint strip.
        int y = Math.min(f_96544_ - 91, 68 + Math.min(count, rows.size() - page * count) * 22);
        return drop(actions, actions.size(), y, false, "End of main sequence");
    }

    private Drop drop(
        JsonArray destination, int insertion, int y, boolean intoBranch, String label
    ) {
        // Checks the actual slot, so the preview's colour and hint match what performMove will be
        // asked to do.
        String error = ActionTree.problem(actions, grabbedAction, destination, insertion, SpellValidation.MAX_DEPTH);
        return new Drop(destination, insertion, y, intoBranch, label, error);
    }

    /**
     * Turns pages while a dragged row hovers over the < or > button area. The timer restarts
     * whenever the hovered direction changes; after 650 ms on one arrow the page turns and the
     * timer restarts, so a steady hover turns one page every 650 ms.
     */
    private void updatePageHover() {
        int direction = 0;
        if (rowDragging && dragY >= f_96544_ - 64 && dragY < f_96544_ - 44) {
            if (dragX >= left && dragX < left + 26 && page > 0) direction = -1;
            if (dragX >= left + 30 && dragX < left + 56
                && (page + 1) * rowsPerPage() < rows.size()) direction = 1;
        }
        if (direction != hoverPageDirection) {
            hoverPageDirection = direction;
            hoverPageStarted = System.nanoTime();
        }
        if (direction != 0 && System.nanoTime() - hoverPageStarted >= 650_000_000L) {
            page += direction;
            hoverPageStarted = System.nanoTime();
            refresh();
        }
    }

    /**
     * Repeats the hover check here as well, so the 650 ms wait can end without further drag
     * events.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (rowDragging) updatePageHover();
    }

    /**
     * Keys are tried in order: Escape cancels a grab, then come the tab-reorder keys, and only
     * then the outline keys. The outline keys apply only on a non-empty Actions tab when nothing
     * is focused or an action row is focused.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && (grabbedTab != null || grabbedAction != null)) {
            // Escape cancels a grab and reselects the grabbed action.
            if (grabbedAction != null) reveal(grabbedAction);
            clearDrag();
            refresh();
            return true;
        }
        // With the modifier checked by m_96639_ (Alt, per the tooltip), the active tab swaps with
        // its neighbour. The key is consumed even when the tab is already at either end.
        if (m_96639_() && (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT)) {
            int index = tabOrder.indexOf(tab);
            int next = index + (keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1);
            if (next >= 0 && next < tabOrder.size()) {
                Collections.swap(tabOrder, index, next);
                refresh();
            }
            return true;
        }
        // Other focused widgets, such as the footer buttons, receive keys as usual.
        if (tab != Tab.ACTIONS || rows.isEmpty()
            || m_7222_() != null && !actionRowWidgets.containsKey(m_7222_())) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // A focused row widget decides the selection, so keys act on the row that has focus.
        if (m_7222_() != null) selected = actionRowWidgets.get(m_7222_());
        Row row = rows.get(selected);
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
            int offset = keyCode == GLFW.GLFW_KEY_UP ? -1 : 1;
            // With the modifier checked by m_96638_ (Shift, per the help text), Up and Down
            // reorder the action; otherwise they move the selection, clamped to the list.
            if (m_96638_()) moveAction(offset);
            else {
                selected = Math.max(0, Math.min(rows.size() - 1, selected + offset));
                page = selected / rowsPerPage();
                refresh();
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_SPACE && expandable(row)) {
            toggleCollapsed(row);
            return true;
        }
        // Left folds an open row. Otherwise it jumps to the nearest row above with smaller depth:
        // the owning branch row for an action, or the owning action for a branch row. The key is
        // consumed even when there is nowhere to go.
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            if (expandable(row) && !collapsed(row)) {
                toggleCollapsed(row);
                return true;
            }
            for (int index = selected - 1; index >= 0; index--) {
                if (rows.get(index).depth() < row.depth()) {
                    selected = index;
                    page = selected / rowsPerPage();
                    refresh();
                    return true;
                }
            }
            return true;
        }
        // Right unfolds a folded row; otherwise it steps to the next row if that row is deeper,
        // which is the first child.
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            if (expandable(row) && collapsed(row)) toggleCollapsed(row);
            else if (selected + 1 < rows.size() && rows.get(selected + 1).depth() > row.depth()) {
                selected++;
                page = selected / rowsPerPage();
                refresh();
            }
            return true;
        }
        // M opens the Move menu unless the modifier checked by m_96637_ is held.
        if (keyCode == GLFW.GLFW_KEY_M && !m_96637_()) { chooseMove(); return true; }
        if (keyCode == GLFW.GLFW_KEY_ENTER && row.action() != null) {
            f_96541_.m_91152_(new ActionFieldsScreen(this, row.action()));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE && row.action() != null) { removeAction(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Validates the settings text and builds a new SpellDefinition. On the first problem it throws
     * IllegalArgumentException with a message meant for the user.
     */
    private SpellDefinition definition() {
        String cleaned = name.strip();
        if (cleaned.isBlank()) throw new IllegalArgumentException("Give your spell a name in Settings.");
        // The name also serves as a JSON filename, so characters reserved in file names, names
        // over 64 characters, and . or .. are rejected.
        if (cleaned.length() > 64 || cleaned.matches(".*[\\\\/:*?\"<>|].*")
            || cleaned.equals(".") || cleaned.equals("..")) {
            throw new IllegalArgumentException("Use a file-safe spell name, up to 64 characters.");
        }
        double cd;
        double distance;
        try {
            cd = Double.parseDouble(cooldown);
            distance = Double.parseDouble(range);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Cooldown and range must be numbers.");
        }
        // Double.parseDouble accepts NaN and Infinity, so they are rejected here; negative values
        // are not checked.
        if (!Double.isFinite(cd) || !Double.isFinite(distance)) {
            throw new IllegalArgumentException("Cooldown and range must be finite numbers.");
        }
        List<com.google.gson.JsonObject> list = new ArrayList<>();
        // Deep copies detach the definition from the editor's JSON, so later edits in the editor
        // do not alter it.
        actions.forEach(action -> list.add(action.getAsJsonObject().deepCopy()));
        return new SpellDefinition(
            id, cleaned, cd, distance, variables.deepCopy(), list, icon, school
        );
    }

    /**
     * Invalid input only sets status and nothing is sent. The saving flag disables Save and Back
     * and blocks closing until the callback runs.
     */
    private void save() {
        SpellDefinition spell;
        try {
            spell = definition();
        } catch (IllegalArgumentException exception) {
            status = exception.getMessage();
            return;
        }
        saving = true;
        status = "Saving...";
        refresh();
        SpellBookClient.save(spell, success -> {
            saving = false;
            status = SpellBookClient.message();
            if (success) {
                // The baseline becomes the JSON of the spell that was sent, so edits made while
                // the save was pending still count as unsaved.
                savedJson = spell.toJson();
                fresh = false;
            }
            // Widgets are rebuilt only when f_91080_ still refers to this editor; otherwise only
            // the fields change.
            if (f_96541_.f_91080_ == this) refresh();
        });
    }

    /**
     * A spell never saved, invalid input, or JSON that differs from the baseline each count as
     * unsaved.
     */
    private boolean dirty() {
        if (fresh) return true;
        try { return !definition().toJson().equals(savedJson); }
        catch (IllegalArgumentException exception) { return true; }
    }

    /**
     * Closing is ignored while saving. With unsaved changes a confirmation appears, and Keep
     * editing reopens this editor with its state intact.
     */
    @Override
    public void m_7379_() {
        if (saving) return;
        if (!dirty()) {
            f_96541_.m_91152_(parent);
            return;
        }
        f_96541_.m_91152_(new net.minecraft.client.gui.screens.ConfirmScreen(discard -> {
            f_96541_.m_91152_(discard ? parent : this);
        }, net.minecraft.network.chat.Component.m_237113_("Discard unsaved changes?"),
            net.minecraft.network.chat.Component.m_237113_("Save your spell to keep these edits."),
            net.minecraft.network.chat.Component.m_237113_("Discard"),
            net.minecraft.network.chat.Component.m_237113_("Keep editing")));
    }

    /**
     * One line of the outline. Action rows have action set and branch null, branch rows the
     * reverse; in both, parent and index name the action.
     */
    record Row(JsonArray parent, int index, JsonObject action, JsonArray branch,
        String label, int depth) {}

    /**
     * Draws labels and overlays on top of the widgets. The Settings tab gets field captions and
     * the icon preview; the list tabs get a page counter and a hint when the list is empty.
     */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (tab == Tab.SETTINGS) {
            int fieldsWidth = span - 76;
            label(graphics, "Spell name (also its JSON filename)", left, 69, fieldsWidth, 0xADCAB9);
            label(graphics, "Cooldown (seconds)", left, 108, fieldsWidth / 2, 0xADCAB9);
            label(graphics, "Range (blocks)", left + (fieldsWidth + 8) / 2, 108, fieldsWidth / 2 - 4, 0xADCAB9);
            label(graphics, "School", left, 148, span - 102, 0xADCAB9);
            SpellIcons.draw(graphics, icon, left + span - 64, 76, 64);
            label(graphics, icon, left, 185, span, 0xADCAB9);
            // Hovering the icon line shows the icon value as a tooltip.
            if (mouseX >= left && mouseX < left + span && mouseY >= 183 && mouseY < 194) {
                graphics.m_280557_(f_96547_, net.minecraft.network.chat.Component.m_237113_(icon), mouseX, mouseY);
            }
        } else {
            int total = tab == Tab.ACTIONS ? rows.size() : variables.size();
            int pages = Math.max(1, (total + rowsPerPage() - 1) / rowsPerPage());
            label(graphics, "Page " + (page + 1) + " / " + pages, left + 64, f_96544_ - 58,
                span - 64 - (tab == Tab.ACTIONS ? 148 : 0), 0xADCAB9);
            if (total == 0) {
                label(graphics, tab == Tab.ACTIONS
                        ? "Add the first action for when this spell is cast."
                        : "Variables let several actions share one value.",
                    left + 4, 74, span - 8, 0xC4CECA);
            }
        }
        // Help for the outline keys appears while hovering the page-counter area, but not during a
        // row drag.
        if (tab == Tab.ACTIONS
            && mouseY >= f_96544_ - 66 && mouseY <= f_96544_ - 45
            && mouseX >= left + 64 && mouseX < left + span - 148
            && !rowDragging) {
            graphics.m_280677_(f_96547_, java.util.List.of(
                net.minecraft.network.chat.Component.m_237113_("Drag rows to reorder; drop on a branch to nest."),
                net.minecraft.network.chat.Component.m_237113_("Hover < or > while dragging to turn pages."),
                net.minecraft.network.chat.Component.m_237113_("Move / M: choose any destination. Shift+Up/Down: reorder."),
                net.minecraft.network.chat.Component.m_237113_("Arrow / Space: fold. Left/Right: navigate the tree."),
                net.minecraft.network.chat.Component.m_237113_("Enter: edit. Alt+Left/Right: reorder tab.")
            ), java.util.Optional.empty(), mouseX, mouseY);
        }
        // A 3-pixel bar under the target slot previews where the dragged tab will land.
        if (tabDragging) {
            int third = (span - 8) / 3;
            int x = left + tabDropSlot * (third + 4);
            graphics.m_280509_(x, 60, x + third, 63, 0xFF7CD9A5);
            label(graphics, "Move tab: " + tabLabel(grabbedTab), left, f_96544_ - 41, span, 0xA6EDC4);
        }
        // The preview uses the same dropAt as the release, so what is drawn matches where the drop
        // will go. The colour changes when ActionTree.problem reports an error, and the hint shows
        // either the error or the drop label.
        if (rowDragging) {
            Drop drop = dropAt(mouseX, mouseY);
            String hint = "Drop on a row / branch; hover page arrows to turn pages.";
            int color = 0xFFA6EDC4;
            if (drop != null) {
                color = drop.error() == null ? 0xFFA6EDC4 : 0xFFF28C8C;
                // A drop into a branch draws a frame of four 2-pixel edges around the 20-pixel
                // row; other drops draw a single line.
                if (drop.intoBranch()) {
                    graphics.m_280509_(left, drop.y(), left + span, drop.y() + 2, color);
                    graphics.m_280509_(left, drop.y() + 18, left + span, drop.y() + 20, color);
                    graphics.m_280509_(left, drop.y(), left + 2, drop.y() + 20, color);
                    graphics.m_280509_(left + span - 2, drop.y(), left + span, drop.y() + 20, color);
                } else {
                    graphics.m_280509_(left, drop.y(), left + span, drop.y() + 2, color);
                }
                hint = drop.error() == null ? drop.label() : drop.error();
            }
            // A filled strip is drawn behind the hint text before the hint is written.
            graphics.m_280509_(left, f_96544_ - 43, left + span, f_96544_ - 31, 0xFF1A2521);
            label(graphics, hint, left, f_96544_ - 41, span, color);
        }
    }
}
