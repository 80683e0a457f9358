/*
 * Holds an editable copy of one spell action, either an existing action in the spell tree or a new
 * one bound for a given action sequence, and writes it back only after it passes validation. Edits
 * go to a deep-copied draft. apply() validates the draft against its catalog entry for every
 * combination of enclosing step indices. It then builds a preview copy of the whole tree and the
 * variables, applies any implied renames of timer names, step names and effect handles to that
 * preview, and copies only the differing fields onto the live objects. Every check runs before any
 * live field changes, so a rejected apply leaves the spell as it was. Per-type drafts let a new
 * action switch types without losing earlier edits.
 */
package com.jalletix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.SpellValidation;
import com.jalletix.custom.StepValues;
import com.jalletix.custom.TimerNames;
import com.jalletix.sound.SoundReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

final class ActionDraft {
    /**
     * Handles start with a letter or underscore, followed by up to 31 letters, digits or
     * underscores, so 32 characters at most: "target_1" passes and "1orb" fails.
     */
    private static final Pattern HANDLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,31}");
    /**
     * Lower-case namespace:path form; validateResolvedField also requires the ".mdx" suffix and
     * rejects ".." and "//".
     */
    private static final Pattern MODEL = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    /**
     * The spell's top-level action sequence; the duplicate, uniqueness and membership checks all
     * walk it recursively.
     */
    private final JsonArray root;
    /**
     * Live variables; apply changes them only through planned changes taken from a preview copy.
     */
    private final JsonObject variables;
    /**
     * The sequence a new action is appended to; null when an existing action is being edited.
     */
    private final JsonArray destination;
    /**
     * For a new action, one draft per chosen type, so switching back to a type restores its
     * earlier edits.
     */
    private final Map<String, JsonObject> drafts = new HashMap<>();
    /**
     * The freshly created state of each per-type draft, which dirty() compares against.
     */
    private final Map<String, JsonObject> initialDrafts = new HashMap<>();
    /**
     * The live action being edited, matched by identity; null until a new action is applied, after
     * which it points at the appended copy.
     */
    private JsonObject existing;
    private JsonObject draft;
    /**
     * Snapshot of the draft at load or at the last successful apply.
     */
    private JsonObject baseline;
    private ActionCatalog.Entry selected;

    /**
     * Editing constructor; an existing action with an unknown type makes catalog() throw here.
     */
    ActionDraft(JsonArray root, JsonObject variables, JsonObject existing) {
        this.root = root;
        this.variables = variables;
        this.destination = null;
        this.existing = existing;
        this.selected = catalog(existing);
        this.draft = existing.deepCopy();
        this.baseline = draft.deepCopy();
    }

    private ActionDraft(JsonArray root, JsonObject variables, JsonArray destination) {
        this.root = root;
        this.variables = variables;
        this.destination = destination;
        // A new action starts as a spawnEffect, so selected and draft are set before baseline is
        // taken.
        select("spawnEffect");
        this.baseline = draft.deepCopy();
    }

    /**
     * Factory for a new action that apply() will append to destination.
     */
    static ActionDraft adding(JsonArray root, JsonObject variables, JsonArray destination) {
        return new ActionDraft(root, variables, destination);
    }

    boolean isNew() { return existing == null; }
    ActionCatalog.Entry entry() { return selected; }
    JsonObject action() { return draft; }
    /**
     * Enclosing counted step names mapped to their counts, recomputed on each call from where the
     * action sits or will be added.
     */
    Map<String, Integer> stepCounts() { return ActionStepContexts.find(root, existing, destination, variables); }
    /**
     * True when the draft differs from the last baseline or, for a new action, when any type's
     * draft has been edited since it was created; picking a type other than the starting one also
     * counts, because its draft differs from the baseline.
     */
    boolean dirty() { return !draft.equals(baseline) || (isNew() && drafts.entrySet().stream()
            .anyMatch(item -> !item.getValue().equals(initialDrafts.get(item.getKey())))); }

    /**
     * Switches a new action's type, reusing any earlier draft of that type. Default names are
     * unique across the tree: with "orb" and "orb2" taken, a new effect gets "orb3", and timers
     * get names like "Sub timer 2".
     */
    void select(String type) {
        if (!isNew()) throw new IllegalArgumentException("An existing action cannot change its type.");
        ActionCatalog.Entry next = ActionCatalog.find(type)
                .orElseThrow(() -> new IllegalArgumentException("Unknown action: " + type));
        selected = next;
        draft = drafts.computeIfAbsent(type, key -> {
            JsonObject result = ActionCatalog.create(key);
            if (key.equals("spawnEffect")) result.addProperty("saveAs", uniqueName("spawnEffect", "saveAs", "orb", ""));
            if (key.equals("startTimer")) result.addProperty("name", uniqueName("startTimer", "name", "Sub timer", " "));
            initialDrafts.put(key, result.deepCopy());
            return result;
        });
    }

    /** Validate, stage, and then atomically commit the draft and any implied renames. */
    JsonObject apply() {
        // Maps each live action object to its clone in preview, so edits made in the preview can
        // later be diffed against the exact live object.
        IdentityHashMap<JsonObject, JsonObject> copies = new IdentityHashMap<>();
        JsonArray preview = root.deepCopy();
        indexCopies(root, preview, copies);
        // Membership is checked by identity, so an action removed or replaced since the draft was
        // opened is rejected instead of being written into a detached object.
        if (existing != null && !copies.containsKey(existing)) {
            throw new IllegalArgumentException("That action is no longer in this spell.");
        }
        if (existing == null && !containsArray(root, destination)) {
            throw new IllegalArgumentException("That action sequence is no longer in this spell.");
        }
        // Validation runs before any rename, so an invalid draft fails before any preview edits
        // are made.
        JsonObject candidate = validatedCandidate();
        // Only an existing spawnEffect has an old handle; for a new action it stays null, so the
        // uniqueness check below always runs.
        String oldHandle = existing != null && selected.type().equals("spawnEffect")
                ? stringField(existing, "saveAs") : null;
        if (selected.type().equals("spawnEffect")) {
            String replacement = candidate.get("saveAs").getAsString();
            // An unchanged handle skips the check, so a name that is already duplicated can be
            // saved as it is; a new or changed handle must not match any other spawnEffect
            // anywhere in the live tree.
            if (!replacement.equals(oldHandle) && actions(root).stream().anyMatch(action -> action != existing
                    && type(action).equals("spawnEffect") && replacement.equals(stringField(action, "saveAs")))) {
                throw new IllegalArgumentException("Another effect uses that name. Choose a unique effect name.");
            }
        }
        JsonObject previewVariables = variables.deepCopy();
        // For an existing action, renames and field replacement happen on its preview clone; a new
        // action's candidate is itself the object that gets added.
        JsonObject committed = existing == null ? candidate : copies.get(existing);
        if (existing != null && selected.type().equals("startTimer")) {
            String error;
            try {
                // TimerNames.rename works only on the preview and the preview variables, so an
                // error message or an exception leaves live data unchanged; exceptions are
                // rewrapped as IllegalArgumentException.
                error = TimerNames.rename(preview, previewVariables, committed,
                        candidate.get("name").getAsString());
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException(
                        "Check the timer names and Stop timer references before renaming.", exception);
            }
            if (error != null) throw new IllegalArgumentException(error);
            String oldIndex = stringField(existing, "index");
            String newIndex = candidate.get("index").getAsString();
            // The collision check walks every nested action, not only direct children, and reads
            // their timer type with the live variables.
            if (!oldIndex.equals(newIndex) && committed.has("actions")) {
                if (actions(committed.getAsJsonArray("actions")).stream().anyMatch(child -> type(child)
                        .equals("startTimer") && stringField(child, "index").equals(newIndex)
                        && ActionPresentation.resolvedText(child, variables, "timerType", "once").equals("counted"))) {
                    throw new IllegalArgumentException(
                            "A nested counted timer already uses that step name.");
                }
                // Only a counted timer's step name is a step; under a once or loop timer the
                // nested references name an enclosing step and stay as they are.
                if (ActionPresentation.resolvedText(existing, variables, "timerType", "once").equals("counted")) {
                    ActionStepContexts.rename(committed.get("actions"), oldIndex, newIndex);
                }
            }
        }
        // A forEachEffect's renamed handle is rewritten only among its nested actions and in
        // scoped mode, so a variable reference there is replaced by the literal name.
        if (existing != null && selected.type().equals("forEachEffect")) {
            String oldName = stringField(existing, "saveAs");
            String newName = candidate.get("saveAs").getAsString();
            if (!oldName.equals(newName) && committed.has("actions")) {
                renameEffects(committed.getAsJsonArray("actions"), previewVariables, oldName, newName, true);
            }
        }
        if (existing != null) {
            // Non-branch fields come from the candidate, while the branch arrays stay those of the
            // preview clone; this keeps the nested actions and any renames just made inside them,
            // and drops the draft's own copies of the branches.
            replaceFields(committed, candidate, selected.branches());
            if (oldHandle != null && !oldHandle.equals(candidate.get("saveAs").getAsString())) {
                // If another live effect still has the old handle, references to it cannot be told
                // apart, so the rename is refused only when something refers to that name.
                boolean duplicate = actions(root).stream().anyMatch(action -> action != existing
                        && type(action).equals("spawnEffect") && oldHandle.equals(stringField(action, "saveAs")));
                if (duplicate && hasEffectReferences(preview, previewVariables, oldHandle)) {
                    throw new IllegalArgumentException("Several effects use this name. Update their effect/position references before renaming.");
                }
                // Whole-tree rename in unscoped mode, where a reference through a variable changes
                // that variable's preview value.
                renameEffects(preview, previewVariables, oldHandle, candidate.get("saveAs").getAsString(), false);
            }
        }
        // Nothing live has been changed up to here; each live object and the variables are now
        // diffed against their previews.
        List<Change> changes = new ArrayList<>();
        copies.forEach((live, copy) -> planFields(live, copy, changes));
        planFields(variables, previewVariables, changes);
        // A new action is added as a deep copy, so the object built during validation is not
        // shared with the tree.
        JsonObject added = existing == null ? committed.deepCopy() : null;
        // Field changes are committed before the append; after that, existing points at the
        // appended object, isNew() turns false, and later applies edit it in place.
        changes.forEach(Change::commit);
        if (added != null) {
            destination.add(added);
            existing = added;
        }
        // Draft and baseline restart from the committed action, so dirty() is false right after a
        // successful apply.
        draft = existing.deepCopy();
        baseline = draft.deepCopy();
        return existing;
    }

    /**
     * Builds the complete action to commit. It fills every catalog field with its draft value or
     * default, checks each one, rejects unknown keys and makes sure every branch is an array. It
     * then runs cross-field checks in every step context.
     */
    private JsonObject validatedCandidate() {
        ActionCatalog.Entry actual = catalog(draft);
        // Editing the draft's "type" text cannot change the kind of action; the type selected from
        // the list takes precedence.
        if (!actual.type().equals(selected.type())) {
            throw new IllegalArgumentException("Choose the action type from the action list.");
        }
        JsonObject result = draft.deepCopy();
        Set<String> allowed = new HashSet<>(selected.branches());
        allowed.add("type");
        // The timer type is resolved in the first context, where every enclosing step index is
        // zero.
        String timerType = selected.type().equals("startTimer")
                ? resolved(result, "timerType", variables).getAsString() : "";
        for (ActionCatalog.Field field : selected.fields()) {
            allowed.add(field.name());
            JsonElement raw = result.has(field.name()) ? result.get(field.name()) : field.defaultValue();
            // Fields a startTimer of this type does not use: once ignores interval, duration,
            // index and count; loop ignores delay, clock, index and count; counted ignores
            // duration. An invalid value in such a field is replaced by the field's default
            // instead of blocking the save, and the default is not checked.
            boolean inactive = selected.type().equals("startTimer") && switch (timerType) {
                case "once" -> Set.of("interval", "duration", "index", "count").contains(field.name());
                case "loop" -> Set.of("delay", "clock", "index", "count").contains(field.name());
                case "counted" -> field.name().equals("duration");
                default -> false;
            };
            try {
                validateField(field, raw);
            } catch (IllegalArgumentException exception) {
                if (!inactive) throw exception;
                raw = field.defaultValue();
            }
            // Writing every field back turns missing fields into explicit defaults in the
            // committed action.
            result.add(field.name(), raw.deepCopy());
        }
        // Any key that is not type, a catalog field or a branch is rejected.
        for (String key : result.keySet()) {
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("Unsupported field for this action: " + key);
            }
        }
        for (String branch : selected.branches()) {
            if (result.has(branch) && !result.get(branch).isJsonArray()) {
                throw new IllegalArgumentException(branch + " must be an action sequence.");
            }
            if (!result.has(branch)) result.add(branch, new JsonArray());
        }
        if (selected.type().equals("startTimer") && timerType.equals("counted")) {
            String index = result.get("index").getAsString();
            // A counted timer's step name must differ from every enclosing step name, so it cannot
            // shadow an outer step.
            if (stepCounts().containsKey(index)) {
                throw new IllegalArgumentException("Step name cannot shadow an enclosing step.");
            }
            for (Map<String, Integer> indices : contexts()) {
                double delay = resolved(result, "delay", variables, indices).getAsDouble();
                double interval = resolved(result, "interval", variables, indices).getAsDouble();
                int count = resolved(result, "count", variables, indices).getAsInt();
                // The last run happens at delay plus (count - 1) intervals: delay 1, interval 2
                // and count 5 end at 1 + 4 × 2 = 9 seconds, which must not exceed
                // SpellValidation.MAX_DURATION_SECONDS in any context.
                if (delay + (count - 1) * interval > SpellValidation.MAX_DURATION_SECONDS) {
                    throw new IllegalArgumentException("Counted schedule must finish within 60 seconds.");
                }
            }
        }
        // These checks run per context because each field may take a different value at each step
        // index.
        for (Map<String, Integer> indices : contexts()) {
            // This reads as repeat OR (startTimer AND loop), because && binds tighter than ||.
            if ((selected.type().equals("repeat") || selected.type().equals("startTimer")
                    && timerType.equals("loop"))
                    && resolved(result, "interval", variables, indices).getAsDouble()
                    > resolved(result, "duration", variables, indices).getAsDouble()) {
                throw new IllegalArgumentException("The loop interval cannot exceed its duration.");
            }
            if (selected.type().equals("playSound")) {
                // The parse result is discarded, so only an exception from parsing affects the
                // outcome.
                SoundReference.parse(resolved(result, "source", variables, indices).getAsString(),
                        resolved(result, "sound", variables, indices).getAsString());
            }
            if (selected.type().equals("spawnEffect")) {
                double maximum = resolved(result, "animationSpeedMax", variables, indices).getAsDouble();
                // A maximum of zero is accepted at any speed; otherwise it must be at least
                // animationSpeed, so a speed of 1.5 with a maximum of 1.0 is rejected.
                if (maximum > 0.0
                        && maximum < resolved(result, "animationSpeed", variables, indices).getAsDouble()) {
                    throw new IllegalArgumentException("Random speed maximum must be zero or at least Animation speed.");
                }
                if (!resolved(result, "deathAnimation", variables, indices).getAsString().equals("none")
                        && resolved(result, "deathSeconds", variables, indices).getAsDouble() <= 0.0) {
                    throw new IllegalArgumentException("Set a positive ending duration for the ending animation.");
                }
            }
        }
        return result;
    }

    /**
     * Checks one field value: literal name fields must be plain strings, step references must name
     * enclosing steps, and the value is resolved and checked once per context.
     */
    private void validateField(ActionCatalog.Field field, JsonElement raw) {
        String path = field.label();
        // saveAs, index and group are always literal, while name is literal only for group and
        // startTimer actions; variable and step references are JSON objects, so they fail this
        // test.
        boolean literal = Set.of("saveAs", "index", "group").contains(field.name())
                || field.name().equals("name")
                && (selected.type().equals("group") || selected.type().equals("startTimer"));
        if (literal && (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isString())) {
            throw invalid(path, "must be a literal name.");
        }
        StepValues.validateScope(raw, stepCounts(), path);
        for (Map<String, Integer> indices : contexts()) {
            validateResolvedField(field, StepValues.resolve(raw, variables, indices, path)
                    .getAsJsonPrimitive(), path, literal);
        }
    }

    private void validateResolvedField(ActionCatalog.Field field, JsonPrimitive value,
            String path, boolean literal) {
        // Number fields must be finite and within the field's min and max, plus the extra limits
        // below, and they return before the text checks.
        if (field.kind() == ActionCatalog.ValueKind.NUMBER) {
            if (!value.isNumber()) throw invalid(path, "must be a number.");
            double number = value.getAsDouble();
            if (!Double.isFinite(number) || number < field.min() || number > field.max()) {
                throw invalid(path, "must be a finite number from " + field.min() + " to " + field.max() + ".");
            }
            // A startTimer that is not counted needs an interval of at least 0.05 seconds whatever
            // the catalog minimum is; the timer type comes from the draft in the first context.
            if (selected.type().equals("startTimer") && field.name().equals("interval")
                    && !resolved(draft, "timerType", variables).getAsString().equals("counted")
                    && number < 0.05) {
                throw invalid(path, "ordinary loops need at least 0.05 seconds.");
            }
            if (field.name().equals("count") || field.name().equals("amplifier")) {
                // A whole number is one that rint leaves unchanged: 3.0 passes and 2.5 fails.
                if (number != Math.rint(number)) throw invalid(path, "must be a whole number.");
            }
            return;
        }
        if (!value.isString()) throw invalid(path, "must be text.");
        String text = value.getAsString();
        if (text.isBlank() || text.length() > 512 || text.chars().anyMatch(Character::isISOControl)) {
            throw invalid(path, "must be 1–512 printable characters.");
        }
        // In a position such as "effect:orb", the part after the seven-character prefix is checked
        // as a handle and the choice list is skipped; any other choice value must be one of the
        // listed choices.
        if (field.name().equals("position") && text.startsWith("effect:")) handle(text.substring(7), path);
        else if (field.kind() == ActionCatalog.ValueKind.CHOICE && !field.choices().contains(text)) {
            throw invalid(path, "must be one of " + String.join(", ", field.choices()) + ".");
        }
        // Handle fields must match HANDLE, which already caps them at 32 characters.
        if (Set.of("effect", "saveAs", "index", "group").contains(field.name())) handle(text, path);
        // Literal names, hitGroup and timer are limited to 64 characters.
        if ((literal || field.name().equals("hitGroup") || field.name().equals("timer")) && text.length() > 64) {
            throw invalid(path, "must be at most 64 characters.");
        }
        if (selected.type().equals("startTimer") && field.name().equals("name")
                && text.equals("current")) {
            throw invalid(path, "cannot use the reserved timer name current.");
        }
        if ((field.name().equals("animation") || field.name().equals("deathAnimation")) && text.length() > 80) {
            throw invalid(path, "must be at most 80 characters.");
        }
        // A path such as "ns:models/orb.mdx" has the expected form, while any path containing
        // "..", containing "//" or lacking the .mdx suffix is rejected.
        if (field.name().equals("model") && (!MODEL.matcher(text).matches()
                || !text.endsWith(".mdx") || text.contains("..") || text.contains("//"))) {
            throw invalid(path, "must be a namespaced MDX resource path.");
        }
    }

    /**
     * Collects the field from every action of this type anywhere in the tree, then appends 2, 3,
     * ... to base, joined by the separator, until the name is unused.
     */
    private String uniqueName(String type, String field, String base, String separator) {
        Set<String> used = new HashSet<>();
        actions(root).stream().filter(action -> type(action).equals(type))
                .forEach(action -> used.add(stringField(action, field)));
        String name = base;
        for (int suffix = 2; used.contains(name); suffix++) name = base + separator + suffix;
        return name;
    }

    /**
     * Resolves in the first context only, where every enclosing step index is zero.
     */
    private JsonElement resolved(JsonObject action, String field, JsonObject variables) {
        return resolved(action, field, variables, contexts().get(0));
    }

    private static JsonElement resolved(JsonObject action, String field, JsonObject variables,
            Map<String, Integer> indices) {
        return StepValues.resolve(value(action, field), variables, indices, field);
    }

    /**
     * Lists every combination of enclosing step indices: steps counted 2 and 3 give six maps, and
     * with no steps the list holds only the empty map. Before each expansion the product is
     * checked against SpellValidation.MAX_EXPANDED_ACTIONS in long arithmetic, so the check itself
     * cannot overflow.
     */
    private List<Map<String, Integer>> contexts() {
        List<Map<String, Integer>> result = new ArrayList<>();
        result.add(Map.of());
        for (Map.Entry<String, Integer> step : stepCounts().entrySet()) {
            if ((long) result.size() * step.getValue() > SpellValidation.MAX_EXPANDED_ACTIONS) {
                throw new IllegalArgumentException("This action contains too much repeated work.");
            }
            List<Map<String, Integer>> expanded = new ArrayList<>();
            for (Map<String, Integer> context : result) {
                for (int i = 0; i < step.getValue(); i++) {
                    Map<String, Integer> next = new HashMap<>(context);
                    next.put(step.getKey(), i);
                    expanded.add(next);
                }
            }
            result = expanded;
        }
        return result;
    }

    /**
     * Returns the field or the catalog default; a field unknown to the catalog makes orElseThrow
     * throw NoSuchElementException, and an unknown type makes catalog() throw.
     */
    private static JsonElement value(JsonObject action, String field) {
        return action.has(field) ? action.get(field)
                : catalog(action).fields().stream().filter(item -> item.name().equals(field)).findFirst()
                .orElseThrow().defaultValue();
    }

    /**
     * Non-string values such as variable or step references read as "".
     */
    private static String stringField(JsonObject action, String field) {
        JsonElement value = value(action, field);
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    private static ActionCatalog.Entry catalog(JsonObject action) {
        return ActionCatalog.find(type(action))
                .orElseThrow(() -> new IllegalArgumentException("Choose a valid action type."));
    }

    private static String type(JsonObject action) {
        JsonElement value = action.get("type");
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }

    private static List<JsonObject> actions(JsonArray sequence) {
        List<JsonObject> result = new ArrayList<>();
        collect(sequence, result);
        return result;
    }

    /**
     * Depth-first with each parent before its children; recurses into every array-valued field,
     * not only the catalog branches, and skips elements that are not objects.
     */
    private static void collect(JsonArray sequence, List<JsonObject> result) {
        for (JsonElement element : sequence) {
            if (!element.isJsonObject()) continue;
            JsonObject action = element.getAsJsonObject();
            result.add(action);
            for (Map.Entry<String, JsonElement> field : action.entrySet()) {
                if (field.getValue().isJsonArray()) collect(field.getValue().getAsJsonArray(), result);
            }
        }
    }

    /**
     * Identity search: true if sought is the sequence itself or any array field of any nested
     * action; an equal but different array does not count.
     */
    private static boolean containsArray(JsonArray sequence, JsonArray sought) {
        if (sequence == sought) return true;
        for (JsonObject action : actions(sequence)) {
            for (Map.Entry<String, JsonElement> field : action.entrySet()) {
                if (field.getValue() == sought) return true;
            }
        }
        return false;
    }

    /**
     * Walks live and copy in parallel by position, which relies on the copy being a deep copy with
     * the same layout.
     */
    private static void indexCopies(JsonArray live, JsonArray copy, IdentityHashMap<JsonObject, JsonObject> result) {
        for (int i = 0; i < live.size(); i++) {
            if (!live.get(i).isJsonObject()) continue;
            JsonObject original = live.get(i).getAsJsonObject();
            JsonObject cloned = copy.get(i).getAsJsonObject();
            result.put(original, cloned);
            for (String key : original.keySet()) {
                if (original.get(key).isJsonArray()) indexCopies(original.getAsJsonArray(key),
                        cloned.getAsJsonArray(key), result);
            }
        }
    }

    /**
     * Target's existing branch arrays are kept as they are, and only missing branches get a new
     * empty array.
     */
    private static void replaceFields(JsonObject target, JsonObject source, List<String> branches) {
        for (String key : new ArrayList<>(target.keySet())) {
            if (!branches.contains(key)) target.remove(key);
        }
        for (String key : source.keySet()) {
            if (!branches.contains(key)) target.add(key, source.get(key).deepCopy());
        }
        for (String branch : branches) {
            if (!target.has(branch)) target.add(branch, new JsonArray());
        }
    }

    /**
     * Replaces references to from with to in each effect and position field, including catalog
     * defaults, with position references carrying the "effect:" prefix. The value is written back
     * with add even when unchanged, so a defaulted field becomes explicit in the preview.
     */
    private static void renameEffects(JsonArray root, JsonObject variables, String from, String to,
            boolean scoped) {
        for (JsonObject action : actions(root)) {
            for (String field : List.of("effect", "position")) {
                JsonElement value = effectField(action, field);
                String expected = field.equals("position") ? "effect:" + from : from;
                String replacement = field.equals("position") ? "effect:" + to : to;
                if (value == null) continue;
                action.add(field, renameReferenceValue(value, variables, expected, replacement, scoped));
            }
        }
    }

    /**
     * True if any effect or position value in the tree resolves to the name, looking inside step
     * tables entry by entry.
     */
    private static boolean hasEffectReferences(JsonArray root, JsonObject variables, String name) {
        for (JsonObject action : actions(root)) {
            for (String field : List.of("effect", "position")) {
                JsonElement value = effectField(action, field);
                if (value == null) continue;
                String expected = field.equals("position") ? "effect:" + name : name;
                if (referencesValue(value, variables, expected)) return true;
            }
        }
        return false;
    }

    /**
     * A step value matches if any entry in its values table matches; any other value is resolved
     * against the variables and compared as text, and a resolution failure counts as no match.
     */
    private static boolean referencesValue(JsonElement value, JsonObject variables, String expected) {
        if (StepValues.isStep(value)) {
            JsonElement table = value.getAsJsonObject().get("values");
            return table != null && table.isJsonArray()
                    && StreamSupport.stream(table.getAsJsonArray().spliterator(), false)
                    .anyMatch(item -> referencesValue(item, variables, expected));
        }
        try { return expected.equals(SpellValidation.resolve(value, variables, "effect").getAsString()); }
        catch (IllegalArgumentException exception) { return false; }
    }

    private static JsonElement renameReferenceValue(JsonElement value, JsonObject variables,
            String from, String to, boolean scoped) {
        // The step table is deep-copied and renamed entry by entry, so the original value is left
        // untouched.
        if (StepValues.isStep(value) && value.getAsJsonObject().has("values")) {
            JsonObject result = value.getAsJsonObject().deepCopy();
            JsonArray table = result.getAsJsonArray("values");
            for (int i = 0; i < table.size(); i++) {
                table.set(i, renameReferenceValue(table.get(i), variables, from, to, scoped));
            }
            return result;
        }
        if (!referencesValue(value, variables, from)) return value;
        // A variable reference is renamed by changing that variable's value in the preview
        // variables. The action keeps pointing at the same variable. A scoped rename writes the
        // new name in place instead, since the variable may also be used outside the scope.
        if (value.isJsonObject() && !scoped) {
            variables.addProperty(value.getAsJsonObject().get("var").getAsString(), to);
            return value;
        }
        return new JsonPrimitive(to);
    }

    /**
     * Like value(), but returns null instead of throwing when the type or field is unknown.
     */
    private static JsonElement effectField(JsonObject action, String field) {
        if (action.has(field)) return action.get(field);
        return ActionCatalog.find(type(action)).stream().flatMap(entry -> entry.fields().stream())
                .filter(item -> item.name().equals(field)).map(ActionCatalog.Field::defaultValue)
                .findFirst().orElse(null);
    }

    /**
     * Plans removals for keys missing from the preview and replacements for keys whose values
     * differ; no live object changes until each Change commits.
     */
    private static void planFields(JsonObject live, JsonObject preview, List<Change> changes) {
        for (String key : live.keySet()) {
            if (!preview.has(key)) changes.add(new Change(live, key, null));
        }
        for (String key : preview.keySet()) {
            JsonElement next = preview.get(key);
            // Arrays present in both are skipped, so live sequences such as destination keep their
            // identity; their elements are diffed through their own entries in the copies map.
            if (next.isJsonArray() && live.has(key) && live.get(key).isJsonArray()) continue;
            if (!next.equals(live.get(key))) changes.add(new Change(live, key, next.deepCopy()));
        }
    }

    private static void handle(String value, String path) {
        if (!HANDLE.matcher(value).matches()) {
            throw invalid(path, "must be a name like orb or target_1 (max 32 characters).");
        }
    }

    private static IllegalArgumentException invalid(String path, String message) {
        return new IllegalArgumentException(path + " " + message);
    }

    /**
     * One planned edit to a live object; a null value removes the key.
     */
    private record Change(JsonObject object, String key, JsonElement value) {
        void commit() {
            if (value == null) object.remove(key);
            else object.add(key, value);
        }
    }
}
