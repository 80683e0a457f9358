/*
 * Renames a startTimer action and rewrites every stopTimer action whose "timer" value resolves to
 * the old name, walking the whole nested action tree. rename returns null on success or when
 * nothing changes, and otherwise a user-facing message, leaving the tree untouched. references
 * decides whether a timer value points at a name, including values lists inside step objects, and
 * renameValue rewrites those same places. Renaming through a variable reference changes the shared
 * variables object.
 */
package com.jalletix.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

public final class TimerNames {
    private TimerNames() {}

    /**
     * An unnamed timer takes the default of the "name" field from the startTimer catalog entry.
     */
    public static String name(JsonObject timer) {
        return timer.has("name") ? timer.get("name").getAsString() : entry("startTimer").fields().stream()
                   .filter(f -> f.name().equals("name")).findFirst().orElseThrow().defaultValue().getAsString();
    }

    public static String rename(JsonArray root, JsonObject variables, JsonObject timer, String replacement) {
        // The timer must still be present in the tree and still be a startTimer.
        if (ActionTree.find(root, timer) == null || !type(timer).equals("startTimer")) {
            return "That timer is no longer in this spell.";
        }
        String previous = name(timer);
        if (previous.equals(replacement)) return null;
        List<JsonObject> actions = new ArrayList<>();
        collect(root, actions);
        List<JsonObject> references = actions.stream()
            .filter(action -> type(action).equals("stopTimer") && references(action.get("timer"), variables, previous))
            .toList();
        // Duplicate checks apply only when some stopTimer points at the old name; with two timers
        // named "A" and a stop action naming "A", the rename is refused.
        if (!references.isEmpty()) {
            if (actions.stream().anyMatch(action -> action != timer && type(action).equals("startTimer") && previous.equals(name(action)))) {
                return "Several timers use this name. Update their named Stop timer actions before renaming.";
            }
            if (actions.stream().anyMatch(action -> action != timer && type(action).equals("startTimer") && replacement.equals(name(action)))) {
                return "Another timer uses that name. Choose a unique name to keep Stop timer references clear.";
            }
        }
        // Rewriting happens only after both checks pass, so a refused rename modifies nothing.
        for (JsonObject reference : references) {
            reference.add("timer", renameValue(reference.get("timer"), variables, previous, replacement));
        }
        timer.addProperty("name", replacement);
        return null;
    }

    private static boolean references(JsonElement value, JsonObject variables, String name) {
        // A stop action with no timer field matches only a timer named "current".
        if (value == null) return name.equals("current");
        // A step with start and increment but no values list never counts as a reference.
        if (StepValues.isStep(value)) {
            JsonElement values = value.getAsJsonObject().get("values");
            return values != null && values.isJsonArray()
                && StreamSupport.stream(values.getAsJsonArray().spliterator(), false)
                    .anyMatch(step -> references(step, variables, name));
        }
        try {
            return name.equals(SpellValidation.resolve(value, variables, "timer").getAsString());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static JsonElement renameValue(JsonElement value, JsonObject variables, String previous, String replacement) {
        if (!references(value, variables, previous)) return value;
        if (StepValues.isStep(value)) {
            // The step object is copied and each values entry is renamed recursively, leaving the
            // original untouched.
            JsonObject copy = value.getAsJsonObject().deepCopy();
            JsonArray values = copy.getAsJsonArray("values");
            for (int i = 0; i < values.size(); i++) {
                values.set(i, renameValue(values.get(i), variables, previous, replacement));
            }
            return copy;
        }
        // A variable reference is renamed by changing the variable itself, which affects every
        // other use of that variable. A missing field (null) counts as "current" and gets the
        // new name written.
        if (value != null && value.isJsonObject()) {
            variables.addProperty(value.getAsJsonObject().get("var").getAsString(), replacement);
            return value;
        }
        return new JsonPrimitive(replacement);
    }

    private static String type(JsonObject action) {
        return action.get("type").getAsString();
    }

    private static ActionCatalog.Entry entry(String name) {
        return ActionCatalog.find(name).orElseThrow();
    }

    /**
     * Pre-order walk: each action is added, then every array-valued property is searched as a
     * nested action list whose elements must be objects.
     */
    private static void collect(JsonArray actions, List<JsonObject> out) {
        for (JsonElement actionEl : actions) {
            JsonObject action = actionEl.getAsJsonObject();
            out.add(action);
            action.entrySet().stream().map(Map.Entry::getValue)
                .filter(JsonElement::isJsonArray)
                .forEach(child -> collect(child.getAsJsonArray(), out));
        }
    }
}
