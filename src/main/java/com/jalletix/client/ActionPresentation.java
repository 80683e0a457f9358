/*
 * Turns catalog action entries and their JSON settings into editor text: category and subcategory
 * lists for browsing, keyword search, the set of fields that apply to an action's current choices,
 * and a one-line sentence split into plain and field-linked parts. Choice values are read through
 * resolvedText, so a {"var": name} reference is looked up in the variables object, while step
 * objects (values that vary per step) fall back to defaults. Rendering of values goes through
 * value, friendlyField and friendly. The parts from sentence are what ActionSentenceLayout.wrap
 * lays out.
 */
package com.jalletix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.StepValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ActionPresentation{
    /**
     * One piece of a sentence; field names the action field the text shows, or is null for fixed
     * wording.
     */
    record Part(String text,String field){}
    private ActionPresentation(){}
    /**
     * Fixed type-to-subcategory table; any type not listed, including new catalog types, lands in
     * "Other".
     */
    static String subcategory(ActionCatalog.Entry e){return switch(e.type()){
        case "moveEffectTo","moveProjectile","orbitEffect"->"Movement";
        case "spawnEffect"->"Creation";case "playAnimation"->"Animation";case "removeEffect"->"Removal";
        case "playSound"->"Sounds";case "damage"->"Damage";case "stun","slow","knockback","pull"->"Control";
        case "if","randomChoice"->"Conditions and choices";case "forEachEffect","addToEffectGroup"->"Effect groups";case "forEachNearby"->"Selection";case "atPoints"->"Points";case "startTimer","stopTimer","wait","repeat"->"Timers";case "group"->"Groups";default->"Other";};}
    /**
     * "All" first, then each catalog category once, in the order it first appears in
     * ActionCatalog.entries().
     */
    static List<String> categories(){var r=new ArrayList<String>();r.add("All");ActionCatalog.entries().stream().map(ActionCatalog.Entry::category).distinct().forEach(r::add);return List.copyOf(r);}
    /**
     * A null or "All" category keeps every entry, so the list then holds each subcategory used
     * anywhere, again led by "All".
     */
    static List<String> subcategories(String category){var r=new ArrayList<String>();r.add("All");ActionCatalog.entries().stream().filter(e->all(category)||e.category().equals(category)).map(ActionPresentation::subcategory).distinct().forEach(r::add);return List.copyOf(r);}
    /**
     * The query is normalized first, so "createUnit" and "Create Unit" both become "create unit",
     * which with spaces removed hits the shortcut and returns only spawnEffect entries. A blank
     * query filters by category and subcategory; any other query ignores both filters. Each
     * whitespace-separated term must appear as a substring of the haystack, which holds the
     * normalized words plus the raw lowercase text, so "move effect" and "moveeffectto" both match
     * moveEffectTo. Example: "spawn mdx" matches spawnEffect through its extra keywords.
     */
    static List<ActionCatalog.Entry> search(String category,String subcategory,String query){String normalized=normalize(query==null?"":query);if(List.of("createunit","createspawneffect").contains(normalized.replace(" ","")))return ActionCatalog.entries().stream().filter(e->e.type().equals("spawnEffect")).toList();return ActionCatalog.entries().stream().filter(e->{if(normalized.isBlank())return(all(category)||e.category().equals(category))&&(all(subcategory)||subcategory(e).equals(subcategory));var words=new StringBuilder(e.type()).append(' ').append(e.label()).append(' ').append(e.category()).append(' ').append(subcategory(e));e.fields().forEach(f->words.append(' ').append(f.name()).append(' ').append(f.label()));if(e.type().equals("spawnEffect"))words.append(" createUnit create unit createSpawnEffect create spawn effect special effect spell unit MDX");var raw=words.toString();var haystack=normalize(raw)+" "+raw.toLowerCase(Locale.ROOT);for(String term:normalized.split("\\s+"))if(!haystack.contains(term))return false;return true;}).toList();}

    /**
     * Hides fields that do not apply to the action's current choices, using defaults when a choice
     * is unset. When the controlling field is a step value, every field is kept because any branch
     * may apply at some step. For startTimer, "counted" hides duration, "loop" hides clock, delay,
     * index and count, and any other type hides interval, duration, index and count. An instant
     * moveEffectTo drops duration, speed and arcHeight; deathSeconds needs a deathAnimation other
     * than "none"; randomRadius needs layout "random"; an if shows effect only for "effectExists"
     * and target otherwise.
     */
    static List<ActionCatalog.Field> visibleFields(ActionCatalog.Entry entry,JsonObject action,JsonObject variables){String timerType=resolvedText(action,variables,"timerType","once");boolean effectCondition=resolvedText(action,variables,"condition","unitAlive").equals("effectExists");boolean instantMove=resolvedText(action,variables,"timing","duration").equals("instant");return entry.fields().stream().filter(field->{if(entry.type().equals("startTimer")){if(StepValues.isStep(action.get("timerType")))return true;return switch(timerType){case"counted"->!field.name().equals("duration");case"loop"->!List.of("clock","delay","index","count").contains(field.name());default->!List.of("interval","duration","index","count").contains(field.name());};}if(entry.type().equals("moveEffectTo")&&instantMove)return!field.name().equals("duration")&&!field.name().equals("speed")&&!field.name().equals("arcHeight");if(entry.type().equals("spawnEffect")&&field.name().equals("deathSeconds")){if(StepValues.isStep(action.get("deathAnimation")))return true;return!resolvedText(action,variables,"deathAnimation","none").equals("none");}if(entry.type().equals("atPoints")&&field.name().equals("randomRadius"))return StepValues.isStep(action.get("layout"))||resolvedText(action,variables,"layout","ring").equals("random");if(entry.type().equals("if")){if(StepValues.isStep(action.get("condition")))return true;if(field.name().equals("effect"))return effectCondition;if(field.name().equals("target"))return!effectCondition;}return true;}).toList();}
    /**
     * Picks a template by type and, for moveEffectTo, startTimer and if, by the resolved choice,
     * then cuts it at each {name} placeholder. Every placeholder must be closed and must name a
     * field of the entry, otherwise an IllegalStateException is thrown. A key present in the
     * action wins over the field default, even if it renders empty, and empty text becomes
     * "(choose Label)". Example: "Wait {seconds} seconds." with seconds 2.50 gives "Wait ", "2.5"
     * tied to seconds, and " seconds.". Model paths keep only the part after the last slash or
     * backslash, so "units/human/Footman.mdx" shows "Footman.mdx".
     */
    static List<Part> sentence(ActionCatalog.Entry entry,JsonObject action,JsonObject variables){String template=switch(entry.type()){case"damage"->"Deal {amount} damage to {target}.";case"stun"->"Stun {target} for {seconds} seconds.";case"slow"->"Slow {target} for {seconds} seconds with strength {amplifier}.";case"knockback"->"Knock {target} away from {position} at {speed} blocks per second.";case"pull"->"Pull {target} toward {position} at {speed} blocks per second.";case"moveProjectile"->"Move {effect}: {direction}, {speed} blocks per second for {duration} seconds.";case"orbitEffect"->"Orbit {effect} around {position} at radius {radius} for {duration} seconds.";case"moveEffectTo"->resolvedText(action,variables,"timing","duration").equals("instant")?"Place {effect} at {position} + ({x}, {y}, {z}), facing {facing}, timing {timing}.":"Move {effect} to {position}, facing {facing}, timing {timing}, speed {speed}, duration / limit {duration} seconds.";case"wait"->"Wait {seconds} seconds.";case"startTimer"->switch(resolvedText(action,variables,"timerType","once")){case"counted"->"Start {name} as {timerType}: {count} callbacks, step {index}, first after {delay} seconds then every {interval} seconds, {clock}.";case"loop"->"Start {name} as {timerType}: every {interval} seconds for {duration} seconds.";default->"Start {name} {timerType} after {delay} seconds, {clock}.";};case"stopTimer"->"Stop {timer}.";case"group"->"Run {name} as {mode}.";case"repeat"->"Repeat actions every {interval} seconds for {duration} seconds.";case"addToEffectGroup"->"Add {effect} to effect group {group}.";case"forEachEffect"->"For each live effect in {group}, name it {saveAs} and run actions at its position.";case"atPoints"->"Run actions at {count} points in {layout} around {position}, radius {radius}, height {heightMode}.";case"randomChoice"->"Run one randomly chosen child action.";case"if"->resolvedText(action,variables,"condition","unitAlive").equals("effectExists")?"If {condition} ({effect}), run Then actions; otherwise run Else actions.":"If {condition} ({target}), run Then actions; otherwise run Else actions.";case"forEachNearby"->"For each unit matching {filter} within {radius} blocks of {position}, run actions.";case"removeEffect"->"Remove {effect}, {mode}.";case"playSound"->"Play {sound} at {position} with volume {volume} and pitch {pitch}.";case"playAnimation"->"Play {animation} on {effect} with {playback} playback.";case"spawnEffect"->"Create {model} at {position} + ({x}, {y}, {z}), height {heightMode}, scale {scale}, horizontal offset {yawOffset}, vertical facing {pitch}, named {saveAs}.";default->entry.label()+".";};var parts=new ArrayList<Part>();int cursor=0;while(cursor<template.length()){int start=template.indexOf('{',cursor);if(start<0){parts.add(new Part(template.substring(cursor),null));break;}if(start>cursor)parts.add(new Part(template.substring(cursor,start),null));int end=template.indexOf('}',start);String field=template.substring(start+1,end);var definition=entry.fields().stream().filter(item->item.name().equals(field)).findFirst().orElseThrow(()->new IllegalStateException("Unknown sentence field: "+field));var selected=action.has(field)?action.get(field):definition.defaultValue();String text=value(selected);if(definition.name().equals("model")&&selected!=null&&selected.isJsonPrimitive()){text=text.substring(Math.max(text.lastIndexOf('/'),text.lastIndexOf('\\'))+1);}else if(definition.kind()==ActionCatalog.ValueKind.CHOICE||definition.name().equals("timer"))text=friendlyField(definition.name(),text);parts.add(new Part(text.isEmpty()?"(choose "+definition.label()+")":text,field));cursor=end+1;}return List.copyOf(parts);}
    /**
     * Field-specific wording is checked before the shared table, so heightMode "relative" reads
     * "Relative to position" rather than "From this action", and playback "once" reads "Once, then
     * hold" rather than "One time".
     */
    static String friendlyField(String field,String value){if(field.equals("heightMode")&&value.equals("relative"))return "Relative to position";return field.equals("playback")&&value.equals("once")?"Once, then hold":field.equals("position")&&value.equals("targetUnit")?"Target unit position":friendly(value);} 
    /**
     * An "effect:" prefix names an effect, so "effect:bolt" becomes "Effect position: bolt";
     * values not in the table are returned unchanged.
     */
    static String friendly(String value){if(value.startsWith("effect:"))return"Effect position: "+value.substring(7);return switch(value){case"caster"->"Caster position";case"target"->"Aimed point";case"targetUnit"->"Target unit";case"currentUnit"->"Current nearby unit";case"hitUnit"->"Unit hit by projectile";case"currentPoint"->"Current point / grouped effect position";case"forward"->"Casting direction";case"horizontal"->"Horizontal casting direction";case"reverse"->"Opposite casting direction";case"towardTarget"->"Toward aimed point";case"relative"->"From this action";case"cast"->"From start of cast";case"ring"->"Evenly spaced ring";case"random"->"Random points in a disk";case"ground"->"Place on ground";case"area"->"Even disk coverage";case"linear"->"Uniform distance (WC3)";case"immediate"->"Immediately";case"animated"->"Play ending animation";case"unitAlive"->"Unit is alive";case"unitEnemy"->"Unit is an enemy";case"effectExists"->"Named effect exists";case"enemies"->"Enemies";case"allies"->"Allies";case"all"->"All units";case"sequence"->"Sequence (one after another)";case"parallel"->"Parallel (start together; wait for all)";case"once"->"One time";case"loop"->"Loop";case"counted"->"Counted loop";case"repeat"->"Repeated hits";case"auto"->"Automatic";case"event"->"Minecraft / registered sounds";case"ogg"->"Custom OGG files";case"current"->"Current timer";case"yes"->"Yes";case"no"->"No";default->value;};}
    /**
     * Null or missing gives "". A step object with a values array renders as "Per i: [1, 2]", each
     * item formatted by this method; without one it renders as "start + step × increment", e.g. "1
     * + i × 0.5". A var object shows "$name", and any other object or array gives "". Numbers go
     * through BigDecimal so trailing zeros and exponents vanish: "2.50" becomes "2.5", "1E+1"
     * becomes "10".
     */
    static String value(JsonElement value){if(value==null||value.isJsonNull())return"";if(value.isJsonObject()){var object=value.getAsJsonObject();var step=object.get("step");if(step!=null&&step.isJsonPrimitive()){if(object.has("values")&&object.get("values").isJsonArray())return"Per "+step.getAsString()+": ["+java.util.stream.StreamSupport.stream(object.getAsJsonArray("values").spliterator(),false).map(ActionPresentation::value).collect(java.util.stream.Collectors.joining(", "))+"]";return value(object.get("start"))+" + "+step.getAsString()+" × "+value(object.get("increment"));}var var=object.get("var");return var!=null&&var.isJsonPrimitive()?"$"+var.getAsString():"";}if(!value.isJsonPrimitive())return"";if(value.getAsJsonPrimitive().isNumber())try{return new java.math.BigDecimal(value.getAsString()).stripTrailingZeros().toPlainString();}catch(NumberFormatException e){return value.getAsString();}return value.getAsString();}
    /**
     * Returns a primitive's string form; a var reference is replaced by its entry in variables,
     * and a missing value, a non-primitive, an unknown variable or null variables all yield
     * fallback.
     */
    static String resolvedText(JsonObject action,JsonObject variables,String field,String fallback){JsonElement value=action.get(field);if(value!=null&&value.isJsonObject()){var var=value.getAsJsonObject().get("var");value=var!=null&&var.isJsonPrimitive()&&variables!=null?variables.get(var.getAsString()):null;}return value!=null&&value.isJsonPrimitive()?value.getAsString():fallback;}
    /**
     * normalize splits camelCase and underscores into lowercase words, so "timerType_mode" becomes
     * "timer type mode".
     */
    private static boolean all(String value){return value==null||value.equals("All");}private static String normalize(String value){return value.replaceAll("([a-z])([A-Z])","$1 $2").replace('_',' ').strip().toLowerCase(Locale.ROOT);}
}
