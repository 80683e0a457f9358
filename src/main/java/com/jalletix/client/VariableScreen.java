/*
 * Edits one entry of the parent editor's variables JSON object, creating it when the given name is
 * null or changing it otherwise. The constructor snapshots the starting name, value label and
 * inferred kind. m_7856_ adds a name input, a kind toggle and a value control that depends on the
 * kind. apply validates the fields and writes them into parent.variables, renaming references in
 * parent.actions when the name changes. m_7379_ compares the fields with the snapshot to choose
 * between leaving at once and asking for confirmation.
 */
package com.jalletix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

final class VariableScreen extends BookScreen {
    /**
     * The toggle cycles through these in declaration order, so their order sets the cycle NUMBER,
     * TEXT, MODEL, BOOLEAN and back.
     */
    private enum Kind { NUMBER, TEXT, MODEL, BOOLEAN }

    private final SpellEditorScreen parent;
    /**
     * Null when creating a new variable; apply and m_7379_ rely on this to tell creating from
     * editing.
     */
    private final String originalName;
    private final String originalValue;
    private final Kind originalKind;
    private String name;
    private String value;
    private Kind kind;

    VariableScreen(SpellEditorScreen parent, String name) {
        super(name == null ? "New variable" : "Edit variable");
        this.parent = parent; originalName = name; this.name = name == null ? "" : name;
        // A new variable starts as the number 1. An existing one is read from parent.variables and
        // must be a JSON primitive, since the kind detection below calls getAsJsonPrimitive on it.
        JsonElement existing = name == null ? new JsonPrimitive(1) : parent.variables.get(name);
        value = SpellEditorScreen.valueLabel(existing); originalValue = value;
        // Numeric and boolean primitives map directly; any other value is a model only when its
        // label ends in .mdx, so "hero.mdx" becomes MODEL while "hero" becomes TEXT.
        kind = existing.getAsJsonPrimitive().isNumber() ? Kind.NUMBER : existing.getAsJsonPrimitive().isBoolean() ? Kind.BOOLEAN : value.endsWith(".mdx") ? Kind.MODEL : Kind.TEXT;
        originalKind = kind;
    }

    @Override protected void m_7856_() {
        super.m_7856_(); int y = 57;
        input("Variable name", name, left, y, span, value -> name = value);
        button("Type: " + switch (kind) {case NUMBER -> "Number"; case TEXT -> "Text"; case MODEL -> "MDX model"; case BOOLEAN -> "True / false";}, left, y += 30, span, () -> {
            // Wraps after the last kind: from BOOLEAN (ordinal 3) the next is (3 + 1) % 4 = 0,
            // NUMBER.
            kind = Kind.values()[(kind.ordinal() + 1) % Kind.values().length];
            // Entering NUMBER keeps the value only if it parses as a double, otherwise it resets
            // to "1". Entering BOOLEAN turns anything but a case-insensitive "true" into "false",
            // so "1" becomes "false".
            if (kind == Kind.NUMBER) try {Double.parseDouble(value);} catch (NumberFormatException ignored) {value = "1";}
            if (kind == Kind.BOOLEAN) value = Boolean.toString(Boolean.parseBoolean(value));
            m_232761_();
        });
        y += 40;
        // The model button shows the current choice cut to fit the button. The picker callback
        // stores the model and passes this same instance to f_96541_.m_91152_, so the other
        // unsaved fields are kept. NUMBER and TEXT both use the free text input.
        if (kind == Kind.MODEL) button(f_96547_.m_92834_(value.isEmpty() ? "Choose an MDX model" : value, span - 10), left, y, span, () -> ModelChoices.open(this, model -> {value = model; f_96541_.m_91152_(this);}));
        else if (kind == Kind.BOOLEAN) button(value, left, y, span, () -> {value = Boolean.toString(!Boolean.parseBoolean(value)); m_232761_();});
        else input("Variable value", value, left, y + 1, span, entered -> value = entered);
        // Apply and Cancel share the width with a small gap: for span 200 each is (200 - 4) / 2 =
        // 98 wide, Apply at offset 0 and Cancel at offset 102. Cancel goes through m_7379_, so
        // unsaved changes still prompt.
        button("Apply", left, f_96544_ - 29, (span - 4) / 2, this::apply);
        button("Cancel", left + (span + 4) / 2, f_96544_ - 29, (span - 4) / 2, this::m_7379_);
    }

    /**
     * Each failed check sets status and returns before the parent is touched, so nothing is
     * written unless every check passes.
     */
    private void apply() {
        String key = name.strip();
        // Names start with a letter or underscore and are 1 to 32 letters, digits or underscores,
        // so "2x" and "a-b" fail while "_hp2" passes.
        if (!key.matches("[A-Za-z_][A-Za-z0-9_]{0,31}")) {status = "Name: letters, numbers, underscore; maximum 32 characters."; return;}
        // Keeping the same name during an edit is allowed; only a different name already present
        // in parent.variables is refused.
        if (!key.equals(originalName) && parent.variables.has(key)) {status = "A variable already uses that name."; return;}
        JsonPrimitive result;
        if (kind == Kind.NUMBER) {
            double number;
            try {number = Double.parseDouble(value);} catch (NumberFormatException ignored) {status = "Enter a number."; return;}
            // Double.parseDouble accepts "Infinity" and "NaN", so those are refused by this
            // separate check.
            if (!Double.isFinite(number)) {status = "Enter a finite number."; return;}
            result = new JsonPrimitive(number);
        }
        else if (kind == Kind.BOOLEAN) result = new JsonPrimitive(Boolean.parseBoolean(value));
        else {
            // TEXT and MODEL values must not be blank and are stored without surrounding
            // whitespace; a MODEL value must also end in .mdx.
            if (value.isBlank()) {status = "Enter a value or choose a model."; return;}
            if (kind == Kind.MODEL && !value.endsWith(".mdx")) {status = "Choose an MDX model from the picker."; return;}
            result = new JsonPrimitive(value.strip());
        }
        // On a rename the old key is removed and references in parent.actions are rewritten before
        // the new key is added. A new variable has a null originalName and skips this step.
        if (originalName != null && !originalName.equals(key)) {parent.variables.remove(originalName); SpellEditorScreen.renameReferences(parent.actions, originalName, key);}
        parent.variables.add(key, result); f_96541_.m_91152_(parent);
    }

    @Override public void m_7379_() {
        // Counts as unchanged when a new variable still has a blank name, or an existing one keeps
        // its name, and in both cases the value text and kind are the same. Otherwise the
        // confirmation screen either discards back to parent or returns to this same instance.
        if ((originalName == null ? name.isBlank() : originalName.equals(name)) && originalValue.equals(value) && kind == originalKind) {f_96541_.m_91152_(parent); return;}
        f_96541_.m_91152_(new ConfirmScreen(discard -> f_96541_.m_91152_(discard ? parent : this), Component.m_237113_("Discard variable changes?"),
                Component.m_237113_("Use Apply to keep changes in your spell."), Component.m_237113_("Discard"), Component.m_237113_("Keep editing")));
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick); label(graphics, "Variable name", left, 44, span, 0xADCAB9);
        label(graphics, "Value", left, 114, span, 0xADCAB9); label(graphics, "Actions can select this value from a variable picker.", left, 158, span, 0xADCAB9);
    }
}
