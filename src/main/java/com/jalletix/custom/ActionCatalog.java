/*
 * Holds a fixed, ordered catalog of spell action types, each with a display label, a list of
 * editable fields and the names of its child action lists. Each field records a value kind, a
 * default JSON value, its allowed choices and a numeric range. Defaults are deep-copied both in
 * and out, so no caller can change the values the catalog stores. find looks up an entry by type,
 * and create turns an entry into a fresh JSON action holding the type, every field's default and
 * one empty array per branch. Entry.category sorts types into Effects, Flow or Audio, with
 * everything else in Units.
 */
package com.jalletix.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Optional;

public final class ActionCatalog {
    /**
     * NUMBER fields use min and max as their range. STRING and CHOICE fields are built with 0 for
     * both, and only CHOICE fields carry a list of choices.
     */
    public enum ValueKind { NUMBER, STRING, CHOICE }
    public record Field(String name, String label, ValueKind kind, JsonElement defaultValue,
            List<String> choices, double min, double max) {
        /**
         * Stores a deep copy of the default and an immutable copy of the choices, so a JsonElement
         * or list passed in can change later without affecting the catalog. A null default, a null
         * choices list or a null choice throws NullPointerException.
         */
        public Field { defaultValue = defaultValue.deepCopy(); choices = List.copyOf(choices); }
        /**
         * Returns a fresh deep copy on every call, so create can add the result straight into a
         * new action, and later edits to that action never reach the shared catalog field.
         */
        public JsonElement defaultValue() { return defaultValue.deepCopy(); }
    }
    public record Entry(String type, String label, List<Field> fields, List<String> branches) {
        /**
         * Both lists are copied into immutable ones, so an entry's fields and branch names cannot
         * change after construction.
         */
        public Entry { fields = List.copyOf(fields); branches = List.copyOf(branches); }
        /**
         * Groups action types for display by exact string match. Any type not listed here, such as
         * forEachNearby, damage or knockback, and any unknown type, falls to Units.
         */
        public String category() {
            return switch (type) {
                case "spawnEffect", "moveProjectile", "orbitEffect", "moveEffectTo",
                        "removeEffect", "playAnimation", "addToEffectGroup",
                        "forEachEffect" -> "Effects";
                case "group", "startTimer", "stopTimer", "wait", "repeat", "if",
                        "atPoints", "randomChoice" -> "Flow";
                case "playSound" -> "Audio";
                default -> "Units";
            };
        }
    }

    /**
     * Catalog order is the order of this list, and each type appears in it once. The strings after
     * an entry's field list are its branch names, that is, its child action lists. For example,
     * startTimer has actions and onFinish, if has actions and otherwise, moveProjectile and
     * orbitEffect have onHit, and entries such as wait or damage have none.
     */
    private static final List<Entry> ENTRIES = List.of(
            entry("group", "Action group", List.of(
                    string("name", "Group name", "Action group"),
                    choice("mode", "Run actions", "sequence", "sequence", "parallel")), "actions"),
            entry("startTimer", "Start sub timer", List.of(
                    string("name", "Timer name", "Sub timer"),
                    choice("timerType", "Timer type", "once", "once", "loop", "counted"),
                    choice("clock", "Timer clock", "relative", "relative", "cast"),
                    number("delay", "First callback delay (seconds)", 1, 0, 60),
                    string("index", "Step name", "step"),
                    number("count", "Number of callbacks", 5, 1, 128),
                    number("interval", "Loop interval (seconds)", 0.2, 0.001, 60),
                    number("duration", "Loop duration (seconds)", 3, 0.05, 60)), "actions", "onFinish"),
            entry("stopTimer", "Stop sub timer", List.of(string("timer", "Timer", "current"))),
            entry("addToEffectGroup", "Add effect to group", List.of(effect(),
                    string("group", "Effect group", "effects"))),
            entry("forEachEffect", "For each effect in group", List.of(
                    string("group", "Effect group", "effects"),
                    string("saveAs", "Current effect name", "effect")), "actions"),
            entry("spawnEffect", "Create spell effect", List.of(
                    string("model", "MDX model", "jalletix:wc3model/bigflameball/bigflameball.mdx"),
                    position(), heightMode(), offsetDirection(), offsetAngle(),
                    number("forward", "Forward offset (blocks)", 0, -64, 64),
                    number("right", "Right offset (blocks)", 0, -64, 64),
                    number("x", "X offset", 0, -64, 64), number("y", "Y offset", 1, -64, 64),
                    number("z", "Z offset", 0, -64, 64),
                    number("scale", "Model scale (1 = 100%)", 1, 0.001, 2048),
                    string("animation", "Animation", "Stand"),
                    number("yawOffset", "Horizontal facing offset (degrees)", 0, -360, 360),
                    choice("randomYaw", "Random horizontal facing", "no", "no", "yes"),
                    number("pitch", "Vertical facing (degrees; positive = down)", 0, -180, 180),
                    number("animationSpeed", "Animation speed (1 = normal)", 1, 0.01, 10),
                    number("animationSpeedMax", "Random speed maximum (0 = fixed)", 0, 0, 10),
                    number("lifetime", "Lifetime (seconds)", 5, 0.05, 60),
                    string("saveAs", "Name this effect", "orb"),
                    number("fadeSeconds", "Fade (seconds)", 0, 0, 60),
                    string("deathAnimation", "Ending animation (none = remove)", "none"),
                    number("deathSeconds", "Ending duration (seconds)", 0, 0, 60),
                    choice("playback", "Animation playback", "auto", "auto", "once", "loop"))),
            entry("wait", "Wait", List.of(number("seconds", "Seconds", 1, 0, 60))),
            entry("moveProjectile", "Move spell projectile", List.of(
                    effect(), number("speed", "Blocks per second", 10, 0.01, 100),
                    number("duration", "Duration (seconds)", 1, 0.05, 60),
                    number("radius", "Hit radius", 0.75, 0.05, 16),
                    number("endRadius", "End hit radius (0 = unchanged)", 0, 0, 16),
                    choice("direction", "Direction", "forward", "forward", "horizontal",
                            "reverse", "towardTarget"),
                    number("angle", "Direction offset (degrees)", 0, -360, 360),
                    number("arcHeight", "Arc height (blocks)", 0, 0, 16),
                    string("hitGroup", "Shared hit group (none = independent)", "none"),
                    choice("hitMode", "Hit each unit", "once", "once", "repeat"),
                    number("hitInterval", "Repeat hit interval (seconds)", 0.2, 0.05, 60),
                    choice("stopOnHit", "Stop on first hit", "no", "no", "yes")), "onHit"),
            entry("orbitEffect", "Orbit spell effect", List.of(
                    effect(), position(), number("x", "X offset", 0, -64, 64),
                    number("y", "Y offset", 0, -64, 64), number("z", "Z offset", 0, -64, 64),
                    number("radius", "Orbit radius (blocks)", 3, 0, 64),
                    number("startAngle", "Starting angle (degrees)", 0, -360, 360),
                    number("angularSpeed", "Degrees per second", 180, -1440, 1440),
                    number("radialSpeed", "Radius change per second", 0, -100, 100),
                    number("duration", "Duration (seconds)", 1, 0.05, 60),
                    number("hitRadius", "Hit radius", 0.75, 0.05, 16),
                    choice("stopOnHit", "Stop on first hit", "no", "no", "yes")), "onHit"),
            entry("moveEffectTo", "Move effect to point", List.of(
                    effect(), position("target"), offsetDirection(), offsetAngle(),
                    number("forward", "Forward offset (blocks)", 0, -64, 64),
                    number("right", "Right offset (blocks)", 0, -64, 64),
                    number("x", "X offset", 0, -64, 64), number("y", "Y offset", 0, -64, 64),
                    number("z", "Z offset", 0, -64, 64),
                    choice("timing", "Travel timing", "duration", "duration", "speed", "instant"),
                    choice("facing", "Horizontal facing while moving", "movement", "movement", "fixed"),
                    number("speed", "Blocks per second", 10, 0.01, 100),
                    number("duration", "Duration / speed time limit (seconds)", 1, 0.05, 60),
                    number("arcHeight", "Arc height (blocks)", 0, 0, 16))),
            entry("atPoints", "Run at points", List.of(
                    position("target"), heightMode(), offsetDirection(), offsetAngle(),
                    number("forward", "Forward offset (blocks)", 0, -64, 64),
                    number("right", "Right offset (blocks)", 0, -64, 64),
                    number("x", "X offset", 0, -64, 64),
                    number("y", "Y offset", 0, -64, 64), number("z", "Z offset", 0, -64, 64),
                    number("radius", "Radius (blocks)", 3, 0, 64), number("count", "Number of points", 4, 1, 16),
                    choice("layout", "Point layout", "ring", "ring", "random"),
                    choice("randomRadius", "Random distance distribution", "area", "area", "linear"),
                    number("startAngle", "Starting angle (degrees)", 0, -360, 360)), "actions"),
            entry("randomChoice", "Choose one random action", List.of(), "actions"),
            entry("repeat", "Repeat every", List.of(
                    number("interval", "Interval (seconds)", 0.2, 0.05, 60),
                    number("duration", "Duration (seconds)", 3, 0.05, 60)), "actions"),
            entry("forEachNearby", "For each nearby unit", List.of(position(),
                    number("radius", "Radius", 3, 0.05, 64),
                    choice("filter", "Units", "enemies", "enemies", "allies", "all"),
                    string("hitGroup", "Shared hit group (none = every time)", "none")), "actions"),
            entry("damage", "Deal damage", List.of(target(),
                    number("amount", "Damage", 4, 0, 10_000),
                    string("rampGroup", "Damage ramp group (none = fixed)", "none"),
                    number("rampStep", "Extra damage per hit (first hit = one step)", 0, 0, 10_000))),
            entry("pull", "Pull unit toward point", List.of(target(), position(),
                    number("speed", "Blocks per second", 3, 0, 100))),
            entry("stun", "Stun unit", List.of(target(), number("seconds", "Seconds", 1, 0.05, 30))),
            entry("slow", "Slow unit", List.of(target(), number("seconds", "Seconds", 1, 0.05, 60),
                    number("amplifier", "Strength (0 = Slowness I)", 0, 0, 4))),
            entry("knockback", "Knock unit away from point", List.of(target(), position("target"),
                    number("x", "X offset", 0, -64, 64), number("y", "Y offset", 0, -64, 64),
                    number("z", "Z offset", 0, -64, 64),
                    number("speed", "Horizontal blocks per second", 8, 0, 100),
                    number("verticalSpeed", "Vertical blocks per second", 0, -100, 100))),
            entry("removeEffect", "Remove effect", List.of(effect(),
                    choice("mode", "Removal", "immediate", "immediate", "animated"))),
            entry("playAnimation", "Play effect animation", List.of(effect(),
                    string("animation", "Animation", "Death"),
                    choice("playback", "Animation playback", "auto", "auto", "once", "loop"))),
            entry("playSound", "Play sound", List.of(
                    choice("source", "Sound source", "event", "event", "ogg"),
                    string("sound", "Sound", "minecraft:entity.blaze.shoot"), position(),
                    number("x", "X offset", 0, -64, 64), number("y", "Y offset", 0, -64, 64),
                    number("z", "Z offset", 0, -64, 64),
                    number("volume", "Volume", 1, 0, 4), number("pitch", "Pitch", 1, 0.5, 2))),
            entry("if", "If / otherwise", List.of(
                    choice("condition", "Condition", "unitAlive", "unitAlive", "unitEnemy", "effectExists"),
                    target(), effect()), "actions", "otherwise"));

    private ActionCatalog() {}
    /**
     * Returns the shared list itself; it was built by List.of, so callers cannot add or remove
     * entries.
     */
    public static List<Entry> entries() { return ENTRIES; }
    /**
     * Linear scan with an exact, case-sensitive match on type; an unknown or null type yields an
     * empty Optional.
     */
    public static Optional<Entry> find(String type) {
        return ENTRIES.stream().filter(entry -> entry.type().equals(type)).findFirst();
    }

    /**
     * Example: create("repeat") gives type "repeat", interval 0.2, duration 3 and an empty actions
     * array. Every field default is a JsonPrimitive, so the branch lists are the only array-valued
     * properties. ActionTree relies on this when it treats each array property as a child list.
     */
    public static JsonObject create(String type) {
        // An unknown type fails at once with IllegalArgumentException instead of producing an
        // action with no fields.
        Entry entry = find(type).orElseThrow(() -> new IllegalArgumentException("Unknown action: " + type));
        JsonObject action = new JsonObject();
        action.addProperty("type", type);
        // field.defaultValue() hands back a deep copy, so two created actions never share a
        // JsonElement.
        entry.fields().forEach(field -> action.add(field.name(), field.defaultValue()));
        // Each branch gets its own new JsonArray; ActionTree locates lists by reference, so every
        // branch has to be a distinct array.
        entry.branches().forEach(branch -> action.add(branch, new JsonArray()));
        return action;
    }

    /**
     * The varargs branch names become an immutable list; passing none gives an action with no
     * child lists.
     */
    private static Entry entry(String type, String label, List<Field> fields, String... branches) {
        return new Entry(type, label, fields, List.of(branches));
    }
    /**
     * The default is stored as a double-valued JsonPrimitive even for whole-number fields. For
     * example, startTimer's count is 5, with an allowed range of 1 to 128.
     */
    private static Field number(String name, String label, double value, double min, double max) {
        return new Field(name, label, ValueKind.NUMBER, new JsonPrimitive(value), List.of(), min, max);
    }
    /**
     * Free-text field; the range is unused and set to 0 and 0.
     */
    private static Field string(String name, String label, String value) {
        return new Field(name, label, ValueKind.STRING, new JsonPrimitive(value), List.of(), 0, 0);
    }
    /**
     * The default is passed separately from the choices and is not checked against them. Every
     * call in this catalog passes a default that is one of its choices.
     */
    private static Field choice(String name, String label, String value, String... choices) {
        return new Field(name, label, ValueKind.CHOICE, new JsonPrimitive(value), List.of(choices), 0, 0);
    }
    /**
     * Defaults to orb, the same name that spawnEffect's saveAs field gives a new effect. Freshly
     * created effect actions therefore refer to that effect without any editing.
     */
    private static Field effect() { return string("effect", "Effect", "orb"); }
    /**
     * Entries that call this start at the caster; moveEffectTo, atPoints and knockback call the
     * overload with target instead.
     */
    private static Field position() { return position("caster"); }
    private static Field heightMode() { return choice("heightMode", "Height reference", "relative",
            "relative", "ground"); }
    private static Field offsetDirection() { return choice("offsetDirection", "Offset direction",
            "horizontal", "horizontal", "towardTarget"); }
    private static Field offsetAngle() { return number("offsetAngle", "Offset direction angle (degrees)", 0, -360, 360); }
    /**
     * Every position field offers the same six choices and differs only in its default.
     */
    private static Field position(String value) {
        return choice("position", "Position", value, "caster", "target", "targetUnit",
                "currentUnit", "hitUnit", "currentPoint");
    }
    /**
     * Unit-targeting actions default to currentUnit; unlike position, this choice offers no caster
     * or point options.
     */
    private static Field target() {
        return choice("target", "Unit", "currentUnit", "currentUnit", "hitUnit", "targetUnit");
    }
}
