/*
 * Checks a spell definition before it is accepted, and throws an IllegalArgumentException whose
 * message starts with the JSON path of the first bad value. validateData first checks the name,
 * the numeric limits and the variables. It then has sequence walk the action tree recursively.
 * Each field is resolved through StepValues using the variables and the current counted-step
 * indices, and is checked against its ActionCatalog entry. Child branch costs are folded into a
 * Cost of blocking time, completion time and expanded work. One Counter shared across the whole
 * walk limits distinct actions, total visits and effect groups. Final checks then cap total
 * duration, repeated work and serialized size.
 */
package com.jalletix.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalletix.sound.SoundReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class SpellValidation {
    /**
     * MAX_ACTIONS limits distinct authored action objects. MAX_EXPANDED_ACTIONS limits both raw
     * visits, which grow when counted timers revisit their children, and the estimated work.
     */
    public static final int MAX_ACTIONS = 128, MAX_DEPTH = 8, MAX_EXPANDED_ACTIONS = 32_768;
    public static final double MAX_DURATION_SECONDS = 60;
    /**
     * Requires a letter or underscore followed by up to 31 word characters, so a handle is 1 to 32
     * characters.
     */
    private static final Pattern HANDLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,31}");
    /**
     * Only checks the lowercase namespace:path shape; validateField adds the .mdx suffix and the
     * slash and dot-dot rules.
     */
    private static final Pattern MODEL =
        Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Matched against the upper-cased text before the first dot, so "con", "Com1.json" and
     * "nul.txt" are all refused.
     */
    private static final Set<String> WINDOWS_RESERVED = Set.of("CON","PRN","AUX","NUL",
        "COM1","COM2","COM3","COM4","COM5","COM6","COM7","COM8","COM9","LPT1","LPT2",
        "LPT3","LPT4","LPT5","LPT6","LPT7","LPT8","LPT9");
    private SpellValidation() {}

    public static void validate(SpellDefinition definition) {
        validateData(definition.id(), definition.name(), definition.cooldownSeconds(), definition.rangeBlocks(),
            definition.variables(), definition.actions());
    }
    public static void validateName(String name) {
        validatePathSegment(name, "name");
    }
    /**
     * The strip comparison refuses leading or trailing whitespace of any kind, and endsWith(".")
     * already covers "." and "..". For example, "Fireball." and " Fireball" fail the first check,
     * while "Fire.ball" passes.
     */
    public static void validatePathSegment(String value, String field) {
        if (value == null || value.isBlank() || value.length() > 64 || !value.equals(value.strip())
            || value.endsWith(".") || value.equals(".") || value.equals(".."))
            throw invalid(field, "must be 1–64 characters, without leading/trailing spaces or a trailing dot");
        if (value.chars().anyMatch(c -> Character.isISOControl(c) || "<>:\"/\\|?*".indexOf(c) >= 0))
            throw invalid(field, "cannot contain control characters or < > : \" / \\ | ? *");
        // split with limit 2 keeps only the part before the first dot, so "aux.old.json" is
        // checked as "AUX".
        if (WINDOWS_RESERVED.contains(value.split("\\.", 2)[0].toUpperCase(Locale.ROOT))) throw invalid(field, "is a reserved file name");
    }

    /**
     * Variables are checked before the action walk because every action field may be resolved
     * against them.
     */
    static void validateData(
        UUID id, String name, double cooldown, double range, JsonObject variables, List<JsonObject> actions
    ) {
        validateName(name);
        bounded(cooldown, 0, 3600, "cooldownSeconds");
        bounded(range, 0, 128, "rangeBlocks");
        // Booleans pass unchecked; numbers must lie within plus or minus one million, and strings
        // may have at most 512 characters.
        if (variables.size() > 64) throw invalid("variables", "must contain at most 64 variables");
        for (String key : variables.keySet()) {
            handle(key, "variables." + key);
            JsonElement value = variables.get(key);
            if (!value.isJsonPrimitive()) throw invalid("variables." + key, "must be a number, string or boolean");
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isNumber()) bounded(primitive.getAsDouble(), -1_000_000, 1_000_000, "variables." + key);
            if (primitive.isString() && primitive.getAsString().length() > 512)
                throw invalid("variables." + key, "must be at most 512 characters");
        }
        // A single Counter is shared by every recursive call, so its limits apply to the whole
        // tree rather than to each list.
        Counter count = new Counter();
        // The top-level list runs its actions one after another and has no enclosing counted
        // steps.
        Cost cost = sequence(actions, variables, "actions", 0, count, false, Map.of(), Map.of());
        // The small tolerance absorbs floating-point error from summing many tick-rounded times,
        // so an exact 60.0 total still passes.
        if (cost.completion() > MAX_DURATION_SECONDS + 1e-6) throw invalid("actions", "can run for at most 60 seconds");
        if (cost.work() > MAX_EXPANDED_ACTIONS) throw invalid("actions", "contains too much repeated work");
        // Each top-level action's serialized text already includes its nested children, so this
        // sums the whole tree once. The size check runs only after the walk has succeeded.
        int size = variables.toString().length();
        for (JsonObject action : actions) size += action.toString().length();
        if (size > 32_000) throw invalid("actions", "spell definition is too large");
    }

    /**
     * Returns the list's Cost: blocking is the time until a following sibling may start,
     * completion is the time until everything started here has ended, and work is the expanded
     * action count. When simultaneous is true, all entries start at time zero. indices maps
     * counted-step names to the current callback index, and counts maps them to their repeat
     * count.
     */
    private static Cost sequence(
        List<JsonObject> actions, JsonObject variables, String path, int depth, Counter count,
        boolean simultaneous, Map<String, Integer> indices, Map<String, Integer> counts
    ) {
        // Depth 0 is the top list, so children may nest eight levels before depth 9 throws.
        if (depth > MAX_DEPTH) throw invalid(path, "may nest at most 8 levels");
        double blocking = 0, completion = 0; long work = 0;
        for (int index = 0; index < actions.size(); index++) {
            JsonObject action = actions.get(index);
            // The size is only tested when the object is new, so an action revisited by each
            // callback of a counted timer counts once here but on every pass in visits.
            if (count.authored.add(action) && count.authored.size() > MAX_ACTIONS)
                throw invalid(path, "must contain at most 128 actions");
            if (++count.visits > MAX_EXPANDED_ACTIONS) throw invalid(path, "contains too much repeated work");
            String here = path + "[" + index + "]";
            JsonElement type = action.get("type");
            if (type == null || !type.isJsonPrimitive() || !type.getAsJsonPrimitive().isString())
                throw invalid(here + ".type", "must be an action name");
            String name = type.getAsString();
            ActionCatalog.Entry entry = ActionCatalog.find(name)
                .orElseThrow(() -> invalid(here + ".type", "unknown action " + name));
            // The timer type is needed before the field loop because non-counted timers have a
            // tighter interval range and counted timers walk their branch once per callback.
            String timerType = name.equals("startTimer")
                ? resolve(fieldValue(action, entry, "timerType"), variables, indices, here + ".timerType").getAsString() : "";
            // Only the entry's branch names, "type" and its declared fields are permitted; any
            // other key is refused after the field loop.
            Set<String> allowed = new HashSet<>(entry.branches());
            allowed.add("type");
            for (ActionCatalog.Field field : entry.fields()) {
                allowed.add(field.name());
                // When a field is absent, its catalog default is validated in its place, so every
                // declared field is checked.
                JsonElement raw = action.has(field.name()) ? action.get(field.name()) : field.defaultValue();
                // These names are tested on the raw element before resolve, so they have to appear
                // directly in the action as primitives.
                if (Set.of("saveAs", "index", "group").contains(field.name()) && !raw.isJsonPrimitive())
                    throw invalid(here + "." + field.name(), "must be a literal name");
                if ((name.equals("group") || name.equals("startTimer")) && field.name().equals("name") && !raw.isJsonPrimitive())
                    throw invalid(here + ".name", "must be a literal name");
                // The raw value is checked against the enclosing counted scopes in counts before
                // resolve substitutes indices.
                StepValues.validateScope(raw, counts, here + "." + field.name());
                // Inside a counted callback, indices holds that callback's own index, so each
                // repetition's resolved value is validated separately.
                JsonElement value = resolve(raw, variables, indices, here + "." + field.name());
                validateField(field, value, here + "." + field.name());
                // For non-counted timers the interval must be at least 0.05 s, which is one tick.
                if (name.equals("startTimer") && !timerType.equals("counted") && field.name().equals("interval"))
                    bounded(value.getAsDouble(), 0.05, MAX_DURATION_SECONDS, here + ".interval");
                // The set is shared across the whole tree, so the limit is 32 distinct group names
                // per spell, not per action.
                if (field.name().equals("group")) {
                    count.effectGroups.add(value.getAsString());
                    if (count.effectGroups.size() > 32) throw invalid(here + ".group", "may use at most 32 effect groups");
                }
                if ((name.equals("group") || name.equals("startTimer")) && field.name().equals("name")
                    && value.getAsString().length() > 64)
                    throw invalid(here + ".name", "must be at most 64 characters");
                if (name.equals("startTimer") && field.name().equals("name") && value.getAsString().equals("current"))
                    throw invalid(here + ".name", "cannot use the reserved timer name current");
                // This applies to every field of a stopTimer action, and errors are reported under
                // .timer.
                if (name.equals("stopTimer") && value.getAsString().length() > 64)
                    throw invalid(here + ".timer", "must be at most 64 characters");
            }
            for (String key : action.keySet()) if (!allowed.contains(key))
                throw invalid(here + "." + key, "is not supported by " + name);
            // Absent fields default to hitMode "once" and hitGroup "none", so the error needs both
            // an explicit "repeat" and a group other than "none".
            if (name.equals("moveProjectile") && resolve(action.has("hitMode") ? action.get("hitMode") : new JsonPrimitive("once"),
                variables, indices, here + ".hitMode").getAsString().equals("repeat") && !resolve(action.has("hitGroup")
                ? action.get("hitGroup") : new JsonPrimitive("none"), variables, indices, here + ".hitGroup").getAsString()
                .equals("none")) throw invalid(here + ".hitGroup", "shared projectile hit groups require Hit each unit = once");
            if (name.equals("playSound")) {
                String source = resolve(action.has("source") ? action.get("source") : new JsonPrimitive("event"),
                    variables, indices, here + ".source").getAsString();
                String soundId = resolve(action.has("sound") ? action.get("sound")
                    : new JsonPrimitive("minecraft:entity.blaze.shoot"), variables, indices, here + ".sound").getAsString();
                // SoundReference.parse reports problems as IllegalArgumentException; the message
                // is rewrapped here so it carries the action path.
                try { SoundReference.parse(source, soundId); }
                catch (IllegalArgumentException exception) { throw invalid(here + ".sound", exception.getMessage()); }
            }
            if (name.equals("spawnEffect")) {
                // A speed maximum of zero means no range is used. For example, with animationSpeed
                // 2, a maximum of 1 is refused while 0 or 3 is accepted.
                double speedMax = number(action, entry, "animationSpeedMax", variables, indices);
                if (speedMax > 0 && speedMax < number(action, entry, "animationSpeed", variables, indices))
                    throw invalid(here + ".animationSpeedMax", "must be zero or at least Animation speed");
                String death = resolve(action.has("deathAnimation") ? action.get("deathAnimation") : new JsonPrimitive("none"),
                    variables, indices, here + ".deathAnimation").getAsString();
                if (!death.equals("none") && number(action, entry, "deathSeconds", variables, indices) <= 0)
                    throw invalid(here + ".deathSeconds", "must be positive when an ending animation is selected");
            }

            // Branches that are absent keep these zero costs and so add nothing to the sums below.
            Cost branch = new Cost(0, 0, 0), otherwise = new Cost(0, 0, 0), finish = new Cost(0, 0, 0);
            double countedDuration = 0, countedLastStart = 0; long countedWork = 0;
            // The cast does not lose a fraction, because validateField has already required the
            // count field to be a whole number.
            int repeats = timerType.equals("counted") ? (int) number(action, entry, "count", variables, indices) : 0;
            // The index name is read raw, since the field loop required it to be a literal handle.
            String timerIndex = timerType.equals("counted") ? fieldValue(action, entry, "index").getAsString() : "";
            // A name already present in counts belongs to an enclosing counted timer, and reusing
            // it would hide that timer's index.
            if (timerType.equals("counted") && counts.containsKey(timerIndex))
                throw invalid(here + ".index", "cannot shadow enclosing step " + timerIndex);
            for (String branchName : entry.branches()) {
                if (!action.has(branchName)) continue;
                JsonElement childValue = action.get(branchName);
                if (!childValue.isJsonArray()) throw invalid(here + "." + branchName, "must be an array");
                List<JsonObject> child = objectList(childValue.getAsJsonArray(), here + "." + branchName);
                // Parallel groups and randomChoice start their children together, so their cost is
                // the largest child rather than the sum of them all.
                boolean parallelGroup = name.equals("group") && resolve(action.has("mode") ? action.get("mode") : new JsonPrimitive("sequence"),
                    variables, indices, here + ".mode").getAsString().equals("parallel");
                if (timerType.equals("counted") && branchName.equals("actions")) {
                    double delay = number(action, entry, "delay", variables, indices), interval = number(action, entry, "interval", variables, indices);
                    // This is the start time of the last callback. For example, delay 1, interval
                    // 0.5 and five repeats give 1 + 4 × 0.5 = 3.0 s.
                    double callbackEnd = tickSeconds(delay + (repeats - 1) * interval);
                    if (callbackEnd > MAX_DURATION_SECONDS) throw invalid(here, "counted schedule can run for at most 60 seconds");
                    countedLastStart = callbackEnd;
                    for (int callback = 0; callback < repeats; callback++) {
                        // The maps are copied so that one callback's index never leaks into its
                        // siblings or into the enclosing scope.
                        Map<String, Integer> callbackIndices = new HashMap<>(indices);
                        Map<String, Integer> callbackScopes = new HashMap<>(counts);
                        callbackIndices.put(timerIndex, callback);
                        callbackScopes.put(timerIndex, repeats);
                        Cost callbackCost = sequence(child, variables, here + ".actions", depth + 1,
                            count, false, callbackIndices, callbackScopes);
                        // countedDuration records when the latest callback fully ends.
                        // countedLastStart records when the last callback stops blocking, which is
                        // where onFinish may begin.
                        double start = tickSeconds(delay + callback * interval);
                        countedDuration = Math.max(countedDuration, start + callbackCost.completion());
                        countedLastStart = Math.max(countedLastStart, start + callbackCost.blocking());
                        countedWork += callbackCost.work();
                        if (countedWork > MAX_EXPANDED_ACTIONS) throw invalid(here, "contains too much repeated work");
                    }
                    // Skipping the generic walk keeps the counted branch from being walked again
                    // and stored in branch.
                    continue;
                }
                Cost cost = sequence(child, variables, here + "." + branchName, depth + 1, count,
                    parallelGroup || name.equals("randomChoice"), indices, counts);
                if (branchName.equals("otherwise")) otherwise = cost;
                else if (branchName.equals("onFinish")) finish = cost;
                else branch = cost;
            }
            // Each action counts as one unit of its own work before its children are added.
            double ownBlocking = 0, ownCompletion = 0; long ownWork = 1;
            switch (name) {
                case "wait" -> {
                    // Only wait, moveEffectTo, and the looping actions that include their duration
                    // hold back the siblings that follow them.
                    ownBlocking = tickSeconds(number(action, entry, "seconds", variables, indices));
                    ownCompletion = ownBlocking;
                }
                // A spawned effect does not block its siblings, but it keeps the list running
                // until its lifetime and any ending animation have passed.
                case "spawnEffect" -> {
                    String death = resolve(action.has("deathAnimation") ? action.get("deathAnimation") : new JsonPrimitive("none"),
                        variables, indices, here + ".deathAnimation").getAsString();
                    ownCompletion = tickSeconds(number(action, entry, "lifetime", variables, indices));
                    if (!death.equals("none")) ownCompletion += tickSeconds(number(action, entry, "deathSeconds", variables, indices));
                }
                case "moveEffectTo" -> {
                    boolean instant = resolve(action.has("timing") ? action.get("timing") : new JsonPrimitive("duration"),
                        variables, indices, here + ".timing").getAsString().equals("instant");
                    ownBlocking = instant ? 0 : tickSeconds(number(action, entry, "duration", variables, indices));
                    ownCompletion = ownBlocking;
                }
                // Without stopOnHit, the branch is budgeted for 64 targets per hit tick. For
                // example, a 2 s move that repeats hits every 0.5 s has 4 ticks, so 256 runs; a
                // branch of work 3 then gives 1 + 768 = 769.
                case "moveProjectile", "orbitEffect" -> {
                    double duration = tickSeconds(number(action, entry, "duration", variables, indices));
                    ownBlocking = duration + branch.blocking(); ownCompletion = duration + branch.completion();
                    long ticks = 1; if (name.equals("moveProjectile") && resolve(action.has("hitMode") ? action.get("hitMode") : new JsonPrimitive("once"),
                        variables, indices, here + ".hitMode").getAsString().equals("repeat"))
                        ticks = (long) Math.ceil(duration / tickSeconds(number(action, entry, "hitInterval", variables, indices)));
                    boolean stopOnHit = resolve(action.has("stopOnHit") ? action.get("stopOnHit") : new JsonPrimitive("no"),
                        variables, indices, here + ".stopOnHit").getAsString().equals("yes");
                    long branchRuns = stopOnHit ? 1 : 64L * ticks;
                    ownWork += branch.work() * branchRuns;
                }
                // ownBlocking stays zero here, so a timer never delays the siblings that follow
                // it.
                case "startTimer" -> {
                    String mode = resolve(action.has("timerType") ? action.get("timerType") : new JsonPrimitive("once"),
                        variables, indices, here + ".timerType").getAsString();
                    long runs = 1;
                    if (mode.equals("counted")) {
                        double callbackEnd = tickSeconds(number(action, entry, "delay", variables, indices)
                            + (repeats - 1) * number(action, entry, "interval", variables, indices));
                        if (callbackEnd > MAX_DURATION_SECONDS) throw invalid(here, "counted schedule can run for at most 60 seconds");
                        // onFinish begins after both the last scheduled start and the last
                        // callback's blocking part have passed, and the result is whichever ends
                        // later: that finish or any callback.
                        ownCompletion = Math.max(countedDuration, Math.max(callbackEnd, countedLastStart) + finish.completion());
                        ownWork += countedWork + finish.work(); break;
                    }
                    double scheduleEnd, lastCallback;
                    // The 1e-9 keeps exact multiples whole. For example, duration 1 s with
                    // interval 0.3 s gives floor(3.33) = 3 runs, so the last callback is at 0.9 s.
                    if (mode.equals("loop")) {
                        double interval = tickSeconds(number(action, entry, "interval", variables, indices));
                        scheduleEnd = tickSeconds(number(action, entry, "duration", variables, indices));
                        if (interval > scheduleEnd) throw invalid(here + ".interval", "cannot exceed duration");
                        runs = (long) Math.floor(scheduleEnd / interval + 1e-9);
                        lastCallback = runs * interval;
                    } else {
                        // A one-shot timer has a single callback, which fires at its delay.
                        scheduleEnd = tickSeconds(number(action, entry, "delay", variables, indices));
                        lastCallback = scheduleEnd;
                    }
                    // onFinish starts at the end of the schedule, or later if the last callback is
                    // still blocking at that point.
                    double finishStart = Math.max(scheduleEnd, lastCallback + branch.blocking());
                    ownCompletion = Math.max(lastCallback + branch.completion(), finishStart + finish.completion());
                    ownWork += runs * branch.work() + finish.work();
                }
                case "repeat" -> {
                    double interval = tickSeconds(number(action, entry, "interval", variables, indices));
                    double duration = tickSeconds(number(action, entry, "duration", variables, indices));
                    if (interval > duration) throw invalid(here + ".interval", "cannot exceed duration");
                    // Unlike a loop timer, this rounds up. Duration 1 s with interval 0.3 s gives
                    // ceil(3.33) = 4 runs, each costing one unit plus the branch.
                    long runs = (long) Math.ceil(duration / interval);
                    ownBlocking = duration + branch.blocking(); ownCompletion = duration + branch.completion();
                    ownWork += runs * (1 + branch.work());
                }
                // Only one of the two branches runs, so the worse of the two is used for each
                // measure.
                case "if" -> {
                    ownBlocking = Math.max(branch.blocking(), otherwise.blocking());
                    ownCompletion = Math.max(branch.completion(), otherwise.completion());
                    ownWork += Math.max(branch.work(), otherwise.work());
                }
                // The child list was already walked with simultaneous set, so its cost is the
                // largest single option.
                case "randomChoice" -> {
                    ownBlocking = branch.blocking(); ownCompletion = branch.completion(); ownWork += branch.work();
                }
                case "group" -> {
                    ownBlocking = branch.blocking(); ownCompletion = branch.completion(); ownWork += branch.work();
                }
                // The number of nearby targets is budgeted as 64 runs of the branch.
                case "forEachNearby" -> {
                    ownBlocking = branch.blocking(); ownCompletion = branch.completion(); ownWork += 64L * branch.work();
                }
                case "forEachEffect" -> {
                    ownBlocking = branch.blocking(); ownCompletion = branch.completion(); ownWork += 64L * branch.work();
                }
                case "atPoints" -> {
                    ownBlocking = branch.blocking();
                    ownCompletion = branch.completion();
                    // The branch is charged once per point, using the resolved count.
                    ownWork += (long) number(action, entry, "count", variables, indices) * branch.work();
                }
            }
            // A sequential entry starts after the blocking of the earlier entries. For example,
            // wait 1 followed by spawnEffect with lifetime 2 gives blocking 1 and completion
            // max(1, 1 + 2) = 3.
            double nextCompletion = (simultaneous ? 0 : blocking) + ownCompletion;
            completion = Math.max(completion, nextCompletion);
            blocking = simultaneous ? Math.max(blocking, ownBlocking) : blocking + ownBlocking;
            work += ownWork;
            // The check runs after each entry, so a large tree fails early before any further
            // branches are walked.
            if (work > MAX_EXPANDED_ACTIONS) throw invalid(here, "contains too much repeated work");
        }
        return new Cost(blocking, completion, work);
    }

    /**
     * This overload resolves with no counted-step indices in scope.
     */
    public static JsonElement resolve(JsonElement value, JsonObject variables, String path) {
        return StepValues.resolve(value, variables, Map.of(), path);
    }
    public static JsonElement resolve(
        JsonElement value, JsonObject variables, Map<String, Integer> indices, String path
    ) {
        return StepValues.resolve(value, variables, indices, path);
    }

    private static void validateField(ActionCatalog.Field field, JsonElement element, String path) {
        // The only caller passes what resolve returned, and resolve already refuses arrays,
        // objects and null with IllegalArgumentException, so element is always a primitive.
        JsonPrimitive value = element.getAsJsonPrimitive();
        if (field.kind() == ActionCatalog.ValueKind.NUMBER) {
            if (!value.isNumber()) throw invalid(path, "must be a number");
            bounded(value.getAsDouble(), field.min(), field.max(), path);
            // Fractional values are refused for count and amplifier; any other number only has to
            // fall within the field's min and max.
            if ((field.name().equals("count") || field.name().equals("amplifier"))
                && value.getAsDouble() != Math.rint(value.getAsDouble()))
                throw invalid(path, "must be a whole number");
            return;
        }
        if (!value.isString()) throw invalid(path, "must be a string");
        String string = value.getAsString();
        if (string.isBlank() || string.length() > 512 || string.chars().anyMatch(Character::isISOControl))
            throw invalid(path, "must be 1–512 printable characters");
        // An "effect:" prefix must be followed by a handle, and it skips the choice check, so a
        // position may name an effect instead of one of the listed choices.
        if (field.name().equals("position") && string.startsWith("effect:")) handle(string.substring(7), path);
        else if (field.kind() == ActionCatalog.ValueKind.CHOICE && !field.choices().contains(string))
            throw invalid(path, "must be one of " + String.join(", ", field.choices()));
        // Any of these fields must match HANDLE, which also limits them to 32 characters.
        if (Set.of("effect", "saveAs", "index", "group").contains(field.name()))
            handle(string, path);
        if ((field.name().equals("hitGroup") || field.name().equals("rampGroup")) && string.length() > 64)
            throw invalid(path, "must be at most 64 printable characters");
        if ((field.name().equals("animation") || field.name().equals("deathAnimation")) && string.length() > 80)
            throw invalid(path, "must be at most 80 characters");
        if (field.name().equals("model")
            && (!MODEL.matcher(string).matches() || !string.endsWith(".mdx")
            || string.contains("..") || string.contains("//") || string.endsWith("/")))
            throw invalid(path, "must be a namespaced MDX resource path");
    }
    /**
     * Absent fields fall back to the catalog default, and resolve is given the bare field name as
     * its path.
     */
    private static double number(
        JsonObject action, ActionCatalog.Entry entry, String name, JsonObject variables, Map<String, Integer> indices
    ) {
        return resolve(fieldValue(action, entry, name), variables, indices, name).getAsDouble();
    }
    /**
     * Callers only ask for names that the entry declares; for any other name, orElseThrow raises
     * NoSuchElementException.
     */
    private static JsonElement fieldValue(JsonObject action, ActionCatalog.Entry entry, String name) {
        return action.has(name) ? action.get(name)
            : entry.fields().stream().filter(field -> field.name().equals(name)).findFirst().orElseThrow().defaultValue();
    }
    private static List<JsonObject> objectList(JsonArray array, String path) {
        ArrayList<JsonObject> result = new ArrayList<>();
        // Any non-object element rejects the whole array, with the error reported at the branch
        // path.
        for (JsonElement element : array)
            if (element.isJsonObject()) result.add(element.getAsJsonObject());
            else throw invalid(path, "must contain action objects");
        return result;
    }
    private static void handle(String value, String path) {
        if (!HANDLE.matcher(value).matches()) throw invalid(path, "must be a name like orb or target_1 (max 32 characters)");
    }
    private static void bounded(double value, double min, double max, String path) {
        // isFinite is checked first, so NaN and infinities are refused even though comparisons
        // with NaN are always false.
        if (!Double.isFinite(value) || value < min || value > max)
            throw invalid(path, "must be a finite number from " + min + " to " + max);
    }
    // Rounds seconds up to the next whole tick (20 ticks per second).
    private static double tickSeconds(double seconds) {
        // The tiny subtraction keeps an exact tick count from rising by one through rounding
        // error, while 0.07 s (1.4 ticks) still rounds up to 0.1 s.
        return Math.ceil(seconds * 20 - 1e-9) / 20;
    }
    /**
     * The exception is returned instead of thrown, so callers write throw invalid(...) and can
     * also pass it to orElseThrow.
     */
    private static IllegalArgumentException invalid(String path, String message) {
        return new IllegalArgumentException(path + " " + message);
    }
    /**
     * Times are in tick-rounded seconds, and work is the estimated number of action executions.
     */
    private record Cost(double blocking, double completion, long work) {}
    /**
     * An identity set counts two actions with equal content as separate objects; visits and
     * effectGroups accumulate across the whole walk.
     */
    private static final class Counter { final Set<JsonObject> authored = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<String> effectGroups = new HashSet<>(); int visits; }
}
