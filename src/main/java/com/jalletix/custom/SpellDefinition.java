/*
 * Holds one custom spell and converts it to and from JSON. fromJson parses text with parseObject,
 * rejects any top-level key outside KEYS, reads each field through the string and number helpers,
 * builds the record and only then runs SpellValidation.validate on it. An absent icon, school,
 * variables or actions takes DEFAULT_ICON, DEFAULT_SCHOOL, an empty object or an empty list, while
 * id, name, cooldownSeconds and rangeBlocks are required. toJsonObject and copy deep-copy
 * variables and every action, so editing what they return leaves this record unchanged.
 */
package com.jalletix.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * One custom spell as the player wrote it. The JSON form is what the book stores, sends and
 * exports; a spell with no actions is still valid, so a fresh blank spell can be saved.
 */
public record SpellDefinition(UUID id, String name, double cooldownSeconds, double rangeBlocks,
                              JsonObject variables, List<JsonObject> actions, String icon, String school) {
    public static final String DEFAULT_ICON = "jalletix:textures/spell_icons/default.png";
    public static final String DEFAULT_SCHOOL = "none";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * A lowercase namespace, a colon, then a path under textures/ that may contain slashes and
     * must end in .png; DEFAULT_ICON matches with namespace jalletix, and any uppercase letter
     * fails.
     */
    private static final Pattern ICON = Pattern.compile("[a-z0-9_.-]+:textures/[a-z0-9/._-]+\\.png");
    // ownerUuid is written by PlayerSpellStore beside the spell's own keys.
    private static final Set<String> KEYS = Set.of("id", "name", "cooldownSeconds", "rangeBlocks",
            "variables", "actions", "icon", "school", "ownerUuid");

    /**
     * List.copyOf makes the list unmodifiable and throws NullPointerException on a null list or
     * element; the JsonObjects inside are not copied, so copy() is the way to get independent
     * actions.
     */
    public SpellDefinition {
        actions = List.copyOf(actions);
    }

    public SpellDefinition(UUID id, String name, double cooldownSeconds, double rangeBlocks,
                           JsonObject variables, List<JsonObject> actions) {
        this(id, name, cooldownSeconds, rangeBlocks, variables, actions, DEFAULT_ICON);
    }

    public SpellDefinition(UUID id, String name, double cooldownSeconds, double rangeBlocks,
                           JsonObject variables, List<JsonObject> actions, String icon) {
        this(id, name, cooldownSeconds, rangeBlocks, variables, actions, icon, DEFAULT_SCHOOL);
    }

    /** Deep copy: changing the copy's variables or actions leaves this spell untouched. */
    public SpellDefinition copy() {
        List<JsonObject> list = new ArrayList<>();
        actions.forEach(action -> list.add(action.deepCopy()));
        return new SpellDefinition(id, name, cooldownSeconds, rangeBlocks, variables.deepCopy(), list, icon, school);
    }

    /**
     * Writes the eight spell keys but never ownerUuid; fromJson accepts this output back, since
     * every key written is in KEYS.
     */
    public JsonObject toJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("id", id.toString());
        object.addProperty("name", name);
        object.addProperty("cooldownSeconds", cooldownSeconds);
        object.addProperty("rangeBlocks", rangeBlocks);
        object.add("variables", variables.deepCopy());
        JsonArray list = new JsonArray();
        actions.forEach(action -> list.add(action.deepCopy()));
        object.add("actions", list);
        object.addProperty("icon", icon);
        object.addProperty("school", school);
        return object;
    }

    public String toJson() { return GSON.toJson(toJsonObject()); }

    /** Parses one JSON object; anything else is an IllegalArgumentException. */
    public static JsonObject parseObject(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            // This IllegalArgumentException is not caught below, so callers see its own message
            // rather than the malformed wrapper.
            if (!element.isJsonObject()) throw new IllegalArgumentException("Spell JSON must be an object");
            return element.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IllegalArgumentException("Spell JSON is malformed: " + exception.getMessage(), exception);
        }
    }

    /** Parses and validates a spell. Every failure is an IllegalArgumentException naming the field. */
    public static SpellDefinition fromJson(String json) {
        if (json == null) throw new IllegalArgumentException("Spell JSON is missing");
        JsonObject object = parseObject(json);
        // Unknown keys fail before any field is read, so a misspelt key such as cooldown reports
        // not a spell field rather than a missing number; ownerUuid passes but is never read.
        for (String key : object.keySet()) {
            if (!KEYS.contains(key)) throw new IllegalArgumentException(key + " is not a spell field");
        }
        UUID id;
        // string with a null fallback throws when id is absent or not a string, and
        // UUID.fromString throws on bad text; both are IllegalArgumentException and end as the
        // same id message.
        try {
            id = UUID.fromString(string(object, "id", null));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("id must be a UUID");
        }
        JsonElement variables = object.get("variables");
        // An explicit JSON null is a JsonNull, not a missing key, so "variables": null fails here
        // instead of defaulting.
        if (variables != null && !variables.isJsonObject()) throw new IllegalArgumentException("variables must be an object");
        JsonElement actions = object.get("actions");
        if (actions != null && !actions.isJsonArray()) throw new IllegalArgumentException("actions must be an array");
        List<JsonObject> list = new ArrayList<>();
        if (actions != null) {
            for (JsonElement action : actions.getAsJsonArray()) {
                // list.size() equals the index of the element being checked, because every earlier
                // one was added; a number in the third slot reports actions[2].
                if (!action.isJsonObject()) throw new IllegalArgumentException("actions[" + list.size() + "] must be an object");
                list.add(action.getAsJsonObject());
            }
        }
        // Only an absent icon gets the default; a present value must be a string and must pass
        // isValidIcon.
        String icon = string(object, "icon", DEFAULT_ICON);
        if (!isValidIcon(icon)) throw new IllegalArgumentException("icon must be a texture id such as " + DEFAULT_ICON);
        // Arguments are read left to right, so with both name and cooldownSeconds wrong, the name
        // error is the one thrown.
        SpellDefinition spell = new SpellDefinition(id, string(object, "name", null), number(object, "cooldownSeconds"),
                number(object, "rangeBlocks"), variables == null ? new JsonObject() : variables.getAsJsonObject(),
                list, icon, string(object, "school", DEFAULT_SCHOOL));
        // Validation sees the fully built record, so a spell that fails it is never returned.
        SpellValidation.validate(spell);
        return spell;
    }

    /** A namespaced PNG under textures/, at most 256 characters. */
    public static boolean isValidIcon(String icon) {
        return icon != null && icon.length() <= 256 && ICON.matcher(icon).matches();
    }

    /**
     * A null fallback makes the key required. isString rejects numbers and booleans that
     * getAsString would otherwise convert, so "name": 5 fails.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        if (value == null && fallback != null) return fallback;
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException(key + " must be a string");
        return value.getAsString();
    }

    /**
     * isNumber rejects numeric strings, so "cooldownSeconds": "5" fails instead of being read as
     * 5.0.
     */
    private static double number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException(key + " must be a number");
        return value.getAsDouble();
    }
}
