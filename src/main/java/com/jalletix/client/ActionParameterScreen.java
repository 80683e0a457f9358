/*
 * Edits one parameter of a catalog action in a scratch copy of the action's JSON, where the value
 * may be a fixed value, a variable reference stored as {"var": name}, or a per-step value. The
 * constructor deep-copies the working object into draft, fills in defaults, and readDraft derives
 * the mode flags and the text shown from it. The chooser and browse screens change only draft and
 * then return here. apply gathers typed text through collectDraft and validates it, copies the
 * field into working (source and sound together for sound parameters), runs the changed callback
 * and goes back to the parent.
 */
package com.jalletix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.SpellValidation;
import com.jalletix.custom.StepValues;
import com.jalletix.sound.SoundReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class ActionParameterScreen extends BookScreen {
    private final Screen parent;
    /**
     * The caller's object; only apply writes to it, so leaving through Cancel keeps it unchanged.
     */
    private final JsonObject working;
    /**
     * Scratch copy that every chooser edits; it is dropped if the screen is left without Use
     * value.
     */
    private final JsonObject draft;
    private final JsonObject variables;
    private final ActionCatalog.Entry entry;
    private final ActionCatalog.Field field;
    private final List<String> handles;
    private final List<String> timers;
    private final Runnable changed;
    /**
     * Maps a step name to its callback count; apply validates each index from 0 to count - 1. The
     * shorter constructor passes an empty map, which hides Per step unless the value already uses
     * a step.
     */
    private final Map<String, Integer> stepCounts;

    /**
     * stepMode and variableMode are never both true; when both are false, literalText holds the
     * value and reaches draft only through collectDraft.
     */
    private boolean stepMode;
    private String literalText;
    private String pairedSoundText;
    /**
     * Set only by typing in the paired sound box, so collectDraft overwrites sound only when the
     * user changed it.
     */
    private boolean pairedSoundEdited;
    private boolean variableMode;

    ActionParameterScreen(Screen parent, JsonObject working, JsonObject variables, ActionCatalog.Entry entry,
            ActionCatalog.Field field, List<String> handles, List<String> timers, Runnable changed) {
        this(parent, working, variables, entry, field, handles, timers, Map.of(), changed);
    }

    ActionParameterScreen(Screen parent, JsonObject working, JsonObject variables, ActionCatalog.Entry entry,
            ActionCatalog.Field field, List<String> handles, List<String> timers,
            Map<String, Integer> stepCounts, Runnable changed) {
        super("Configure action > " + field.label());
        this.parent = parent;
        this.working = working;
        this.draft = working.deepCopy();
        this.variables = variables;
        this.entry = entry;
        this.field = field;
        this.handles = List.copyOf(handles);
        this.timers = List.copyOf(timers);
        this.changed = changed;
        this.stepCounts = stepCounts;
        // Filling the default here means draft.get(field.name()) is non-null for every later read.
        if (!draft.has(field.name())) draft.add(field.name(), field.defaultValue());
        // apply copies both source and sound back for sound parameters, so both must exist in the
        // draft.
        if (soundParameter()) {
            if (!draft.has("source")) draft.addProperty("source", "event");
            if (!draft.has("sound")) draft.addProperty("sound", "minecraft:entity.blaze.shoot");
        }
        readDraft();
    }

    /**
     * Re-derives all display state from draft; it is also called after a sound is browsed, because
     * that replaces two keys at once.
     */
    private void readDraft() {
        JsonElement value = draft.get(field.name());
        stepMode = StepValues.isStep(value);
        // A {"var"} object on a literal-only field does not count as variable mode, so its JSON
        // text shows as the literal.
        variableMode = value.isJsonObject() && value.getAsJsonObject().has("var")
                && !literalOnly();
        // In variable or step mode the text is the resolved value, or empty when resolution
        // throws.
        literalText = !variableMode && !stepMode ? primitiveText(value)
                : resolvedText(field.name(), "");
        pairedSoundText = resolvedText("sound", "");
        pairedSoundEdited = false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int half = (span - 4) / 2;
        // The third mode button appears only for fields that accept references and have step names
        // or already hold a step value; with span 200, three buttons are 64 wide each instead of
        // two at 98.
        boolean steps = !literalOnly() && (!stepCounts.isEmpty() || stepMode);
        int modeWidth = steps ? (span - 8) / 3 : half;
        // The flag on the Value button is true only when another mode is active.
        button("Value", left, 77, modeWidth, this::useLiteral).f_93623_ = variableMode || stepMode;
        Button variable = button("Variable", left + modeWidth + 4, 77, modeWidth, this::chooseVariable);
        if (steps) button("Per step", left + 2 * (modeWidth + 4), 77, modeWidth, this::chooseStepValue);
        variable.f_93623_ = !literalOnly();
        if (literalOnly()) variable.m_257544_(Tooltip.m_257550_(Component.m_237113_("This name must be a fixed value.")));
        if (stepMode) {
            button(ActionPresentation.value(draft.get(field.name())), left, 116, span, this::chooseStepValue);
        } else if (variableMode) {
            button(referenceLabel(), left, 116, span, this::chooseVariable);
        } else if (field.kind() == ActionCatalog.ValueKind.CHOICE) {
            button(friendly(literalText), left, 116, span, this::chooseValue);
        } else {
            // These fields get a side button; the text box is narrowed by 84 to fit the 80-wide
            // button plus a 4-pixel gap.
            boolean browse = field.name().equals("model") || field.name().equals("sound")
                    || field.name().equals("effect") || timerHandle();
            textInput(field.label(), literalText, left, 117, browse ? span - 84 : span, value -> {
                literalText = value;
                status = "";
            });
            // Model and sound open the resource browsers; effect and timer fields open the choice
            // list built by chooseValue.
            if (browse) button(field.name().equals("model") || field.name().equals("sound") ? "Browse" : "Choose",
                    left + span - 80, 116, 80, () -> {
                        if (field.name().equals("model")) browseModels(); else if (field.name().equals("sound")) browseSounds();
                        else chooseValue();
                    });
        }
        // Editing the source shows a sound box beside it so the two stay consistent; editing the
        // sound instead shows a button that picks the source.
        if (soundSource()) {
            textInput("Sound", pairedSoundText, left, 161, span - 84, value -> {
                pairedSoundText = value;
                pairedSoundEdited = true;
                status = "";
            });
            button("Browse", left + span - 80, 160, 80, this::browseSounds);
        } else if (soundParameter()) {
            button("Source: " + friendly(resolvedText("source", "event")), left, 151, span,
                    this::chooseSoundSource);
        }
        button("Use value", left, f_96544_ - 29, half, this::apply);
        button("Cancel", left + half + 4, f_96544_ - 29, half, this::m_7379_);
    }

    private void textInput(String label, String value, int x, int y, int width, Consumer<String> responder) {
        EditBox input = new EditBox(f_96547_, x, y, width, 18, Component.m_237113_(label));
        // The 512 limit matches the longest text validatePrimitive accepts.
        input.m_94199_(512);
        input.m_94144_(value);
        input.m_94151_(responder);
        m_142416_(input);
    }

    private void refresh() { m_232761_(); }

    /**
     * For example, a "name" field is literal-only in group and startTimer entries but accepts
     * variables in other entries.
     */
    private boolean literalOnly() {
        return Set.of("saveAs", "index", "group").contains(field.name())
                || field.name().equals("name") && (entry.type().equals("group") || entry.type().equals("startTimer"));
    }

    private boolean timerHandle() { return entry.type().equals("stopTimer") && field.name().equals("timer"); }
    private boolean soundSource() { return entry.type().equals("playSound") && field.name().equals("source"); }
    private boolean soundParameter() { return entry.type().equals("playSound")
            && (field.name().equals("source") || field.name().equals("sound")); }

    /**
     * Seeds the text box with the value the current reference resolves to, falling back to the
     * field default when resolution throws.
     */
    private void useLiteral() {
        try {
            literalText = SpellValidation.resolve(draft.get(field.name()), variables, field.label()).getAsString();
        } catch (IllegalArgumentException exception) {
            literalText = primitiveText(field.defaultValue());
        }
        variableMode = false;
        stepMode = false;
        status = "";
        refresh();
    }

    private void chooseStepValue() {
        JsonElement initial = draft.get(field.name());
        // In fixed-value mode the typed text is parsed first, so a bad number shows its error and
        // the step screen is not opened.
        if (!variableMode && !stepMode) {
            try { initial = literalValue(); }
            catch (IllegalArgumentException exception) { status = exception.getMessage(); return; }
        }
        f_96541_.m_91152_(new StepValueScreen(this, variables, field, stepCounts, handles, timers, initial,
                this::validatePrimitive, value -> {
                    draft.add(field.name(), value);
                    stepMode = true;
                    variableMode = false;
                    // The step value is only in draft; working changes after Use value.
                    status = "Step value updated. Use value to keep it.";
                }));
    }

    private void chooseVariable() {
        // Lists only variables whose values pass the same checks a fixed value would, sorted by
        // name ignoring case.
        List<BookChoiceScreen.Choice> choices = variables.entrySet().stream()
                .filter(variable -> compatible(variable.getValue()))
                .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                .map(variable -> new BookChoiceScreen.Choice(variable.getKey() + " = " + primitiveText(variable.getValue()), () -> {
                    JsonObject reference = new JsonObject();
                    reference.addProperty("var", variable.getKey());
                    draft.add(field.name(), reference);
                    variableMode = true;
                    stepMode = false;
                    status = "";
                    f_96541_.m_91152_(this);
                })).toList();
        f_96541_.m_91152_(new BookChoiceScreen(this, heading() + " > Compatible variables", choices));
    }

    private boolean compatible(JsonElement value) {
        try { validatePrimitive(value);
            if (!entry.type().equals("playSound") || !field.name().equals("sound")) return true;
            // For a playSound sound, the variable's sound must also exist for the source that
            // currently resolves; an unresolvable source is passed as empty text.
            return SoundChoices.isAvailable(resolvedText("source", ""), value.getAsString());
        }
        catch (IllegalArgumentException exception) { return false; }
    }

    private void chooseValue() {
        // Catalog choices plus named effects for effect, "current" plus timer names for a timer,
        // and "effect:<handle>" entries for position; distinct drops a name listed twice.
        List<String> values = new ArrayList<>(field.choices());
        if (field.name().equals("effect")) values.addAll(handles);
        if (timerHandle()) { values.add("current"); values.addAll(timers); }
        if (field.name().equals("position")) handles.forEach(handle -> values.add("effect:" + handle));
        List<BookChoiceScreen.Choice> choices = values.stream().distinct()
                .map(value -> new BookChoiceScreen.Choice(friendly(value), () -> {
                    literalText = value;
                    draft.addProperty(field.name(), value);
                    variableMode = false;
                    stepMode = false;
                    status = "";
                    f_96541_.m_91152_(this);
                })).toList();
        f_96541_.m_91152_(new BookChoiceScreen(this, heading() + " > Choose value", choices));
    }

    private void browseModels() {
        // Stores the typed text first, so draft holds it whether or not a model is picked.
        draft.addProperty(field.name(), literalText);
        ModelChoices.open(this, heading() + " > Browse models", selected -> {
            draft.addProperty(field.name(), selected);
            literalText = selected;
            variableMode = false;
            status = "";
            f_96541_.m_91152_(this);
        });
    }

    private void chooseSoundSource() {
        List<BookChoiceScreen.Choice> choices = List.of("event", "ogg").stream()
                .map(source -> new BookChoiceScreen.Choice(friendly(source), () -> {
                    // A picked source is always stored as a fixed value, replacing any variable
                    // reference.
                    draft.addProperty("source", source);
                    status = "";
                    f_96541_.m_91152_(this);
                })).toList();
        f_96541_.m_91152_(new BookChoiceScreen(this, heading() + " > Sound source", choices));
    }

    /**
     * Throws IllegalArgumentException when a number field's text does not parse; every caller
     * catches it and shows the message.
     */
    private void collectDraft() {
        if (!variableMode && !stepMode) draft.add(field.name(), literalValue());
        if (soundSource() && pairedSoundEdited) draft.addProperty("sound", pairedSoundText.strip());
    }

    private void browseSounds() {
        // Collecting first keeps typed edits that would otherwise be lost when readDraft runs
        // after the browser.
        try { collectDraft(); } catch (IllegalArgumentException exception) { status = exception.getMessage(); return; }
        String source = resolvedText("source", "event");
        // The original source element is kept so a variable reference survives when its resolved
        // source is picked again. Example: source {"var":"src"} resolving to "ogg" stays a
        // reference if an ogg sound is chosen, but becomes "event" if an event sound is chosen.
        JsonElement reference = draft.get("source").deepCopy();
        SoundChoices.open(this, heading() + " > Browse sounds", source, resolvedText("sound", ""),
                (selectedSource, selectedSound) -> {
                    draft.add("source", reference.isJsonObject() && source.equals(selectedSource)
                            ? reference.deepCopy() : new JsonPrimitive(selectedSource));
                    draft.addProperty("sound", selectedSound);
                    readDraft();
                    status = "";
                    f_96541_.m_91152_(this);
                });
    }

    /**
     * Example: " 2.5 " on a number field becomes the number 2.5, while "abc" throws "<label> must
     * be a number."; other kinds keep the stripped text as a string.
     */
    private JsonElement literalValue() {
        String value = literalText.strip();
        if (field.kind() != ActionCatalog.ValueKind.NUMBER) return new JsonPrimitive(value);
        try { return new JsonPrimitive(Double.parseDouble(value)); }
        catch (NumberFormatException exception) { throw new IllegalArgumentException(field.label() + " must be a number."); }
    }

    /**
     * Checks run in order and the first failure throws; callers turn the message into status or,
     * in compatible, into false.
     */
    private void validatePrimitive(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) throw new IllegalArgumentException("Choose a compatible value or variable.");
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (field.kind() == ActionCatalog.ValueKind.NUMBER) {
            if (!primitive.isNumber()) throw new IllegalArgumentException(field.label() + " must be a number.");
            double number = primitive.getAsDouble();
            // Double.parseDouble accepts "NaN" and "Infinity", so finiteness is checked along with
            // the field range.
            if (!Double.isFinite(number) || number < field.min() || number > field.max())
                throw new IllegalArgumentException(field.label() + ": use " + numberLabel(field.min()) + " to "
                        + numberLabel(field.max()) + ".");
            // count and amplifier must be whole: 3.0 passes, 3.5 fails.
            if ((field.name().equals("count") || field.name().equals("amplifier")) && number != Math.rint(number))
                throw new IllegalArgumentException(field.label() + " must be a whole number.");
            return;
        }
        if (!primitive.isString()) throw new IllegalArgumentException(field.label() + " must be text.");
        String text = primitive.getAsString();
        if (text.isBlank() || text.length() > 512 || text.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Use 1 to 512 printable characters.");
        // An "effect:" position skips the choice list and validates the 7-character-later
        // remainder as a handle instead.
        if (field.name().equals("position") && text.startsWith("effect:")) validateHandle(text.substring(7));
        else if (field.kind() == ActionCatalog.ValueKind.CHOICE && !field.choices().contains(text))
            throw new IllegalArgumentException("Choose one of the available options.");
        if (Set.of("effect", "saveAs", "index", "group").contains(field.name())) validateHandle(text);
        // Literal names, timer handles and hitGroup get a tighter 64-character cap than the
        // general 512.
        if (((literalOnly() && field.name().equals("name")) || timerHandle() || field.name().equals("hitGroup"))
                && text.length() > 64) throw new IllegalArgumentException(field.label() + " must be at most 64 characters.");
        if (entry.type().equals("startTimer") && field.name().equals("name") && text.equals("current"))
            throw new IllegalArgumentException("Choose another timer name; current refers to the running timer.");
        if ((field.name().equals("animation") || field.name().equals("deathAnimation")) && text.length() > 80)
            throw new IllegalArgumentException("Animation must be at most 80 characters.");
        // Example: "mymod:spells/orb.mdx" passes; "MyMod:orb.mdx" fails the lowercase pattern and
        // "a:b/../c.mdx" fails the ".." check.
        if (field.name().equals("model") && (!text.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") || !text.endsWith(".mdx") || text.contains("..") || text.contains("//")))
            throw new IllegalArgumentException("Use a lowercase namespace:path/to/model.mdx resource ID.");
    }

    /**
     * The first character must be a letter or underscore and the whole name at most 32 characters:
     * "fire_1" passes, "1fire" fails.
     */
    private static void validateHandle(String text) {
        if (!text.matches("[A-Za-z_][A-Za-z0-9_]{0,31}"))
            throw new IllegalArgumentException("Effect name: letters, numbers, underscore; maximum 32 characters.");
    }

    /**
     * Any IllegalArgumentException along the way becomes the status text and leaves working
     * untouched.
     */
    private void apply() {
        try {
            collectDraft();
            JsonElement raw = draft.get(field.name());
            // Blocks a variable or step object read from existing data on a field that must be
            // fixed.
            if (literalOnly() && !raw.isJsonPrimitive()) throw new IllegalArgumentException("This name must be a fixed value.");
            // After the scope check, each index is resolved and validated; a count of 3 checks
            // indices 0, 1 and 2.
            if (StepValues.isStep(raw)) {
                StepValues.validateScope(raw, stepCounts, field.label());
                String step = raw.getAsJsonObject().get("step").getAsString();
                for (int index = 0; index < stepCounts.get(step); index++)
                    validatePrimitive(StepValues.resolve(raw, variables, Map.of(step, index), field.label()));
            } else validatePrimitive(SpellValidation.resolve(raw, variables, field.label()));
            // Availability is checked only when neither key is per-step, since those resolve only
            // for a given index.
            if (soundParameter() && !StepValues.isStep(draft.get("source")) && !StepValues.isStep(draft.get("sound"))) {
                String source = resolvedText("source", "");
                String sound = resolvedText("sound", "");
                // Called for its exception on a source and sound pair it rejects.
                SoundReference.parse(source, sound);
                if (!SoundChoices.isAvailable(source, sound)) throw new IllegalArgumentException(
                        "Sound unavailable for this source. Enable its resource pack or choose a valid sound.");
            }
        } catch (IllegalArgumentException exception) { status = exception.getMessage(); return; }
        // working gets its own copies, so it shares no elements with draft.
        working.add(field.name(), draft.get(field.name()).deepCopy());
        if (soundParameter()) {
            working.add("source", draft.get("source").deepCopy());
            working.add("sound", draft.get("sound").deepCopy());
        }
        changed.run();
        f_96541_.m_91152_(parent);
    }

    /**
     * Closing returns to the parent without writing, as Cancel does.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }

    /**
     * Returns fallback whenever the key is missing or does not resolve, so display code never
     * throws.
     */
    private String resolvedText(String name, String fallback) {
        try { return SpellValidation.resolve(draft.get(name), variables, name).getAsString(); }
        catch (IllegalArgumentException exception) { return fallback; }
    }

    private String referenceLabel() {
        JsonElement value = draft.get(field.name());
        if (value.isJsonObject() && value.getAsJsonObject().has("var"))
            return "Variable: " + primitiveText(value.getAsJsonObject().get("var"));
        return "Choose a variable";
    }

    /**
     * Text for the Current line: the step summary, the variable with its resolved value, or the
     * typed text.
     */
    private String currentValue() {
        return stepMode ? ActionPresentation.value(draft.get(field.name()))
                : variableMode ? referenceLabel() + " = " + resolvedText(field.name(), "[unresolved]") : literalText;
    }

    /**
     * The first matching message wins, so step mode, index and context warnings take priority over
     * per-field help and the generic range text.
     */
    private String guidance() {
        if (stepMode) return "Uses the named counted timer callback. Start is callback 1; internal index begins at zero.";
        if (field.name().equals("index")) return "Name the callback step to use it in nested action values.";
        String context = contextGuidance();
        if (!context.isEmpty()) return context;
        if (field.name().equals("heightMode")) return "Ground finds a collision surface within 16 blocks vertically, then adds Y offset.";
        if (field.name().equals("deathAnimation")) return "Use a model animation name, or none. Set its duration before applying.";
        if (field.name().equals("deathSeconds")) return "Extra visual time after lifetime; account for animation speed. Gameplay timers keep their own duration.";
        if (field.name().equals("animationSpeedMax")) return "Zero keeps a fixed speed. Otherwise randomly choose between Animation speed and this maximum.";
        if (field.name().equals("playback")) return "Once plays the animation and holds its final pose until lifetime ends.";
        if (field.kind() == ActionCatalog.ValueKind.NUMBER) return "Range: " + numberLabel(field.min()) + " to " + numberLabel(field.max())
                + (field.name().equals("count") || field.name().equals("amplifier") ? "; whole numbers." : ".");
        if (field.name().equals("saveAs")) return "Name this effect to use it in later actions.";
        if (timerHandle()) return "Current timer, or a named timer in this spell.";
        if (literalOnly()) return "A fixed name; variables cannot name this action.";
        if (field.name().equals("model")) return "Use a namespaced MDX path or browse enabled packs.";
        if (field.name().equals("position")) return "Choose a built-in position or a named effect.";
        return variableMode ? "Only compatible variables are listed." : "Use value keeps this parameter in the action draft.";
    }

    private String contextGuidance() {
        // In variable mode the resolved value decides which context warning applies.
        String value = variableMode ? resolvedText(field.name(), "") : literalText.strip();
        if (timerHandle() && value.equals("current")) return "Current timer needs an enclosing sub timer callback.";
        if (!field.name().equals("position") && !field.name().equals("target")) return "";
        if (value.startsWith("effect:")) return "This named effect must exist when the action runs.";
        return switch (value) {
            case "currentUnit" -> "Current unit needs a For each nearby unit context.";
            case "hitUnit" -> "Hit unit needs a projectile or orbit On hit context.";
            case "currentPoint" -> "Current point comes from At points or For each effect in group.";
            default -> "";
        };
    }

    /**
     * Warns only for model paths; when the id is null, or a resource with that id is found, no
     * notice is shown.
     */
    private String resourceNotice() {
        if (!field.name().equals("model")) return "";
        String model = variableMode ? resolvedText(field.name(), "") : literalText.strip();
        ResourceLocation id = ResourceLocation.m_135820_(model);
        return id != null && f_96541_.m_91098_().m_213713_(id).isEmpty()
                ? "Model not in enabled packs. This path can still be kept." : "";
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        textWithTooltip(graphics, "In " + entry.label() + ", set " + field.label() + ".", 43, 11389625, mouseX, mouseY);
        textWithTooltip(graphics, "Current: " + currentValue(), 57, 13886936, mouseX, mouseY);
        label(graphics, stepMode ? "Value from counted step" : variableMode ? "Selected variable" : "Fixed value",
                left, 103, span, 11389625);
        // Sound parameters use the lower rows for their widgets, so guidance and the resource
        // notice are drawn only for other fields.
        if (soundSource()) label(graphics, "Sound (kept together with its source)", left, 147, span, 11389625);
        else if (!soundParameter()) {
            textWithTooltip(graphics, guidance(), 148, 11389625, mouseX, mouseY);
            textWithTooltip(graphics, resourceNotice(), 163, 14995354, mouseX, mouseY);
        }
        // Shows the full heading as a tooltip when it is wider than the panel and the cursor is
        // over the heading band.
        if (f_96547_.m_92895_(heading()) > span && mouseX >= left && mouseX <= left + span
                && mouseY >= 14 && mouseY <= 30)
            graphics.m_280557_(f_96547_, Component.m_237113_(heading()), mouseX, mouseY);
        // Shows the full sound text over the sound box, where long ids are cut off.
        if (soundSource() && mouseX >= left && mouseX < left + span - 84 && mouseY >= 160 && mouseY <= 179)
            graphics.m_280557_(f_96547_, Component.m_237113_(pairedSoundText), mouseX, mouseY);
    }

    /**
     * Draws one row and shows the full text as a tooltip when it is wider than span and the cursor
     * is within the row.
     */
    private void textWithTooltip(GuiGraphics graphics, String text, int y, int color, int mouseX, int mouseY) {
        label(graphics, text, left, y, span, color);
        if (!text.isEmpty() && f_96547_.m_92895_(text) > span && mouseX >= left && mouseX <= left + span
                && mouseY >= y - 2 && mouseY <= y + 10)
            graphics.m_280557_(f_96547_, Component.m_237113_(text), mouseX, mouseY);
    }

    private static String primitiveText(JsonElement value) {
        // null gives "", a non-primitive gives its JSON text, and a primitive gives its string
        // form.
        return value == null || !value.isJsonPrimitive() ? value == null ? "" : value.toString() : value.getAsString();
    }
    private static String numberLabel(double value) { return ActionPresentation.value(new JsonPrimitive(value)); }
    private String friendly(String value) { return ActionPresentation.friendlyField(field.name(), value); }
}
