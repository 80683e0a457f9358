/*
 * Edits a per-step value expression for one action field: a JSON object whose "step" names a
 * counted step and which holds either a linear "start"/"increment" pair or a "values" array with
 * one entry per callback. The user can change the step, switch forms, and open
 * ActionParameterScreen for any single part, all on a private copy. Only apply resolves every step
 * through StepValues, runs validate on each result and hands a copy to the apply consumer.
 */
package com.jalletix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.StepValues;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class StepValueScreen extends BookScreen {
    private final Screen parent;
    private final JsonObject variables;
    private final ActionCatalog.Field field;
    /**
     * Maps step names to callback counts; a step not listed counts as 0, which leaves the values
     * list empty.
     */
    private final Map<String, Integer> counts;
    private final List<String> handles;
    private final List<String> timers;
    private final Consumer<JsonElement> apply;
    private final Consumer<JsonElement> validate;
    /**
     * Working copy of the expression; Cancel and Back drop it, and only apply passes a copy out.
     */
    private JsonObject expression;
    /**
     * Current page of the values list, clamped in m_7856_ whenever the list shrinks.
     */
    private int page;

    StepValueScreen(Screen parent, JsonObject variables, ActionCatalog.Field field,
            Map<String, Integer> counts, List<String> handles, List<String> timers,
            JsonElement initial, Consumer<JsonElement> validate,
            Consumer<JsonElement> apply) {
        super("Per-step value > " + field.label());
        this.parent = parent;
        this.variables = variables;
        this.field = field;
        this.counts = counts;
        this.handles = handles;
        this.timers = timers;
        this.validate = validate;
        this.apply = apply;
        // An existing step expression is deep-copied. Anything else becomes a linear expression on
        // the first key of counts, or "step" if counts is empty, starting at initial or at the
        // field default when initial is null, with increment 0.
        if (StepValues.isStep(initial)) {
            this.expression = initial.getAsJsonObject().deepCopy();
        } else {
            this.expression = new JsonObject();
            this.expression.addProperty("step",
                    counts.keySet().stream().findFirst().orElse("step"));
            this.expression.add("start", initial == null ? field.defaultValue()
                    : initial.deepCopy());
            this.expression.addProperty("increment", 0);
            // Only NUMBER fields can stay linear, so other kinds switch to a list at once, with no
            // m_232761_ call from the constructor.
            if (field.kind() != ActionCatalog.ValueKind.NUMBER) useList(false);
        }
    }

    private String step() { return expression.get("step").getAsString(); }
    private int count() { return counts.getOrDefault(step(), 0); }
    private boolean listed() { return expression.has("values"); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int half = (span - 4) / 2;
        button("Step: " + step() + " (" + count() + " callbacks)", left, 42, span,
                this::chooseStep);
        // The linear button's f_93623_ is true only from list form on a NUMBER field; the list
        // button's is true only from linear form.
        button("Start + increment", left, 68, half, this::useLinear).f_93623_ =
                listed() && field.kind() == ActionCatalog.ValueKind.NUMBER;
        button("Value for each step", left + half + 4, 68, half, () -> useList(true))
                .f_93623_ = !listed();
        if (listed()) {
            JsonArray values = expression.getAsJsonArray("values");
            // Rows fit the height at 23 pixels each, at least one. For example, f_96544_ = 285
            // gives (285 - 170) / 23 = 5 rows, so 12 values make (12 + 4) / 5 = 3 pages.
            int rows = Math.max(1, (f_96544_ - 170) / 23);
            int pages = Math.max(1, (values.size() + rows - 1) / rows);
            // Keeps page valid after the list shrinks, for example after choosing a step with
            // fewer callbacks.
            page = Math.min(page, pages - 1);
            for (int i = page * rows; i < Math.min(values.size(), (page + 1) * rows);
                    i++) {
                // Copies i into an effectively final local for the lambdas; the labels number
                // steps from 1.
                int index = i;
                button("Step " + (i + 1) + ": " +
                        ActionPresentation.value(values.get(i)), left, 104 + (i % rows) * 23,
                        span, () -> editPart("value", field.label() +
                        " at step " + (index + 1), values.get(index), false,
                        value -> values.set(index, value)));
            }
            button("<", left, f_96544_ - 64, 26, () -> { page--; m_232761_(); })
                    .f_93623_ = page > 0;
            button((page + 1) + "/" + pages + " >", left + 30, f_96544_ - 64, 70,
                    () -> { page++; m_232761_(); }).f_93623_ = page + 1 < pages;
        } else {
            button("Start: " + ActionPresentation.value(expression.get("start")),
                    left, 106, span, () -> editPart("start", "Starting value",
                    expression.get("start"), true, value -> expression.add("start", value)));
            button("Increment: " + ActionPresentation.value(expression.get("increment")),
                    left, 130, span, () -> editPart("increment",
                    "Change per step", expression.get("increment"), true,
                    value -> expression.add("increment", value)));
        }
        button("Use step value", left, f_96544_ - 29, half, this::apply);
        button("Cancel", left + half + 4, f_96544_ - 29, half, this::m_7379_);
    }

    /**
     * Offers one choice per counted step. Picking one resizes an existing list to the new count,
     * resets to page 0, and passes this screen back to m_91152_.
     */
    private void chooseStep() {
        List<BookChoiceScreen.Choice> choices = counts.entrySet().stream()
                .map(step -> new BookChoiceScreen.Choice(
                step.getKey() + " — " + step.getValue() + " callbacks", () -> {
                    expression.addProperty("step", step.getKey());
                    if (listed()) resizeValues();
                    page = 0;
                    f_96541_.m_91152_(this);
                })).toList();
        f_96541_.m_91152_(new BookChoiceScreen(this,
                "Choose enclosing counted step", choices));
    }

    /**
     * Seeds start from the first listed value, or the field default if the list is empty, and
     * resets increment to 0; the other listed values are dropped.
     */
    private void useLinear() {
        JsonElement start = expression.getAsJsonArray("values").isEmpty()
                ? field.defaultValue()
                : expression.getAsJsonArray("values").get(0).deepCopy();
        expression.remove("values");
        expression.add("start", start);
        expression.addProperty("increment", 0);
        m_232761_();
    }

    /**
     * Fills one value per callback by resolving the current expression at each index. This must
     * run before start and increment are removed, because resolve reads them.
     */
    private void useList(boolean refresh) {
        JsonArray values = new JsonArray();
        for (int i = 0; i < count(); i++) {
            JsonElement value;
            try {
                value = StepValues.resolve(expression, variables,
                        Map.of(step(), i), field.label());
            } catch (IllegalArgumentException ignored) {
                // When resolution throws, the entry falls back to start if present, otherwise the
                // field default.
                value = expression.has("start") ? expression.get("start")
                        : field.defaultValue();
            }
            values.add(value.deepCopy());
        }
        expression.remove("start");
        expression.remove("increment");
        expression.add("values", values);
        page = 0;
        if (refresh) m_232761_();
    }

    /**
     * Trims from the end or pads with the field default until the length equals count(), keeping
     * the leading entries.
     */
    private void resizeValues() {
        JsonArray values = expression.getAsJsonArray("values");
        while (values.size() > count()) values.remove(values.size() - 1);
        while (values.size() < count()) values.add(field.defaultValue());
    }

    /**
     * Start and increment are edited as plain numbers from -1,000,000 to 1,000,000 that default to
     * 0. List entries use the field's own kind, choices and range.
     */
    private void editPart(String name, String label, JsonElement initial,
            boolean arithmetic, Consumer<JsonElement> update) {
        ActionCatalog.Field component =
                new ActionCatalog.Field(name, label,
                arithmetic ? ActionCatalog.ValueKind.NUMBER : field.kind(),
                arithmetic ? new JsonPrimitive(0) : field.defaultValue(),
                arithmetic ? List.of() : field.choices(),
                arithmetic ? -1_000_000D : field.min(),
                arithmetic ? 1_000_000D : field.max());
        // List entries also keep the field's original name instead of the part name.
        if (!arithmetic) component = new ActionCatalog.Field(field.name(), label,
                field.kind(), field.defaultValue(), field.choices(), field.min(), field.max());
        ActionCatalog.Field chosen = component;
        // A one-key scratch object holds the value while ActionParameterScreen edits it; the
        // callback copies the result out through update.
        JsonObject value = new JsonObject();
        value.add(chosen.name(), initial.deepCopy());
        ActionCatalog.Entry entry = new ActionCatalog.Entry("stepValue",
                "Step " + step(), List.of(chosen), List.of());
        f_96541_.m_91152_(new ActionParameterScreen(this, value, variables, entry,
                chosen, handles, timers, () -> {
                    update.accept(value.get(chosen.name()).deepCopy());
                    // Edits reach only the working expression; nothing leaves this screen until
                    // apply.
                    status = "Value updated. Use step value to keep it.";
                }));
    }

    /**
     * Checks the step scope, then resolves and validates every callback index; with count 0, only
     * the scope check runs.
     */
    private void apply() {
        try {
            StepValues.validateScope(expression, counts, field.label());
            for (int i = 0; i < count(); i++) {
                validate.accept(StepValues.resolve(expression, variables,
                        Map.of(step(), i), field.label()));
            }
            apply.accept(expression.deepCopy());
            f_96541_.m_91152_(parent);
        } catch (IllegalArgumentException exception) {
            status = exception.getMessage();
        }
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The hint text follows the current form: a list shows the per-callback prompt, otherwise
        // the start and increment explanation.
        label(graphics, listed() ? "Choose a value or variable for each callback."
                : "First uses Start; later steps add Increment.", left, 94, span,
                0xADCAB9);
    }
}
