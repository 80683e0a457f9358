/*
 * Resolves a JSON field value that may be a plain primitive, a {"var": name} reference into the
 * variables object, or a step object tied to a named counted timer step. resolve looks up the
 * step's index and either picks that entry from a "values" list or computes start + index *
 * increment. validateScope is the separate check that a "values" list has exactly one entry per
 * counted step, using step counts rather than the current index. Every failure is an
 * IllegalArgumentException whose message begins with the dotted field path.
 */
package com.jalletix.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Set;

/** Resolves step values: either a per-step values list or a start/increment progression. */
public final class StepValues {
    private StepValues() {}

    /**
     * True only for a JSON object carrying a "step" key, whatever that key holds; name() validates
     * it later.
     */
    public static boolean isStep(JsonElement raw) {
        return raw != null && raw.isJsonObject() && raw.getAsJsonObject().has("step");
    }

    public static JsonElement resolve(JsonElement raw, JsonObject variables, Map<String, Integer> indices, String field) {
        // Non-step input goes through primitive(), so a variable reference or plain value is
        // returned unchanged in meaning.
        if (!isStep(raw)) return primitive(raw, variables, field);
        JsonObject step = raw.getAsJsonObject();
        String name = name(step, field);
        Integer found = indices.get(name);
        if (found == null) throw invalid(field, "unknown counted timer step " + name);
        int index = found.intValue();
        // Accepted indices run from 0 to 127, matching the 128-entry cap on values lists below.
        if (index < 0 || index >= 128) throw invalid(field, "step index is outside its range");
        if (step.has("values")) {
            // The key set must be exactly step and values; any extra key is rejected rather than
            // ignored.
            if (!step.keySet().equals(Set.of("step", "values")) || !step.get("values").isJsonArray()) {
                throw invalid(field, "must contain a step and a values list");
            }
            JsonArray values = step.getAsJsonArray("values");
            // With index 2 a list of two values fails here, while a list of three returns its
            // third entry.
            if (values.isEmpty() || values.size() > 128 || index >= values.size()) {
                throw invalid(field, "must contain one value for every counted step");
            }
            return primitive(values.get(index), variables, field + ".values[" + index + "]");
        }
        if (!step.keySet().equals(Set.of("step", "start", "increment"))) {
            throw invalid(field, "must contain step, start and increment, or step and values");
        }
        // Start and increment may themselves be variable references, but each must resolve to a
        // JSON number.
        double start = number(primitive(step.get("start"), variables, field + ".start"), field + ".start");
        double increment = number(primitive(step.get("increment"), variables, field + ".increment"), field + ".increment");
        // For start 10, increment 2.5 and index 3 the result is 10 + 3 * 2.5 = 17.5.
        double value = start + index * increment;
        // Catches overflow, such as a very large increment multiplied by the index reaching
        // infinity.
        if (!Double.isFinite(value)) throw invalid(field, "must resolve to a finite number");
        return new JsonPrimitive(value);
    }

    public static void validateScope(JsonElement raw, Map<String, Integer> counts, String field) {
        if (!isStep(raw)) return;
        JsonObject step = raw.getAsJsonObject();
        String name = name(step, field);
        Integer count = counts.get(name);
        if (count == null) throw invalid(field, "unknown counted timer step " + name);
        // Only the values form is checked against the count; the start/increment form has no
        // length to compare.
        if (step.has("values") && (!step.get("values").isJsonArray() || step.getAsJsonArray("values").size() != count.intValue())) {
            throw invalid(field, "must contain exactly " + count + " values for step " + name);
        }
    }

    /**
     * The step name must start with a letter or underscore and be at most 32 characters of
     * letters, digits and underscores.
     */
    private static String name(JsonObject step, String field) {
        JsonElement element = step.get("step");
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
            || !element.getAsString().matches("[A-Za-z_][A-Za-z0-9_]{0,31}")) {
            throw invalid(field, "must name a counted timer step");
        }
        return element.getAsString();
    }

    private static JsonElement primitive(JsonElement raw, JsonObject variables, String field) {
        JsonElement value = raw;
        if (raw == null || raw.isJsonNull()) throw invalid(field, "is required");
        if (raw.isJsonObject()) {
            JsonObject reference = raw.getAsJsonObject();
            JsonElement name = reference.get("var");
            // The reference object may hold only the "var" key, so a step object nested inside a
            // values list lands here.
            if (reference.size() != 1 || name == null || !name.isJsonPrimitive() || !name.getAsJsonPrimitive().isString()) {
                throw invalid(field, "must be a primitive value or a variable reference; nested step values are not supported");
            }
            if (!variables.has(name.getAsString())) throw invalid(field, "unknown variable " + name.getAsString());
            value = variables.get(name.getAsString());
        }
        if (value == null || !value.isJsonPrimitive()) throw invalid(field, "must resolve to a primitive value");
        if (value.getAsJsonPrimitive().isNumber() && !Double.isFinite(value.getAsDouble())) {
            throw invalid(field, "must resolve to a finite number");
        }
        // A deep copy is returned so callers can modify the result without changing the variables
        // object or the raw input.
        return value.deepCopy();
    }

    private static double number(JsonElement value, String field) {
        // A numeric-looking string such as "5" is rejected, because only a JSON number primitive
        // passes.
        if (!value.getAsJsonPrimitive().isNumber()) throw invalid(field, "must be a number");
        return value.getAsDouble();
    }

    private static IllegalArgumentException invalid(String field, String message) {
        return new IllegalArgumentException(field + " " + message);
    }
}
