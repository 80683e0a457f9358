/*
 * Walks an action tree (arrays of action objects whose child arrays are the catalog's branches) to
 * find which step indexes are in scope at a given action or array. Each counted startTimer adds
 * its index name and count for the actions inside its actions branch, so nested timers build up a
 * map ordered from outermost to innermost. rename rewrites step references after an index is
 * renamed.
 */
package com.jalletix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.StepValues;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ActionStepContexts{
    private ActionStepContexts(){}
    /**
     * Targets are matched by identity, so action and destination must be the very objects inside
     * root; if neither is reached the map is empty.
     */
    static Map<String,Integer> find(JsonArray root,JsonObject action,JsonArray destination,JsonObject variables){var result=find(root,action,destination,variables,new LinkedHashMap<>());return result==null?Map.of():Collections.unmodifiableMap(result);}    
    /**
     * Each branch gets its own copy of the outer steps, so sibling branches never see each other's
     * indexes. For a counted timer, timerType and count are resolved with every outer step at 0;
     * if count itself steps over an outer index, every value of that index is tried and the
     * largest count kept. Example: counted, count 3, default index "step" gives {"step": 3} inside
     * actions. Counts outside 1 to 128, index names already in scope, and any resolution failure
     * add nothing.
     */
    private static Map<String,Integer> find(JsonArray array,JsonObject action,JsonArray destination,JsonObject variables,Map<String,Integer> steps){if(array==destination)return new LinkedHashMap<>(steps);for(var item:array){if(!item.isJsonObject())continue;var child=item.getAsJsonObject();if(child==action)return new LinkedHashMap<>(steps);String type=child.has("type")?child.get("type").getAsString():"";for(String branch:ActionCatalog.find(type).map(ActionCatalog.Entry::branches).orElse(List.of())){if(!child.has(branch)||!child.get(branch).isJsonArray())continue;var next=new LinkedHashMap<>(steps);if(type.equals("startTimer")&&branch.equals("actions"))try{var resolutionSteps=new LinkedHashMap<String,Integer>();steps.forEach((name,size)->resolutionSteps.put(name,0));var timerType=StepValues.resolve(child.has("timerType")?child.get("timerType"):new com.google.gson.JsonPrimitive("once"),variables,resolutionSteps,"timerType").getAsString();if(timerType.equals("counted")){var index=child.has("index")?child.get("index").getAsString():"step";var count=child.has("count")?child.get("count"):new com.google.gson.JsonPrimitive(5);int size=StepValues.resolve(count,variables,resolutionSteps,"count").getAsInt();if(StepValues.isStep(count)){String parent=count.getAsJsonObject().get("step").getAsString();for(int step=0;step<steps.getOrDefault(parent,0);step++){var valuesAtStep=new LinkedHashMap<>(resolutionSteps);valuesAtStep.put(parent,step);size=Math.max(size,StepValues.resolve(count,variables,valuesAtStep,"count").getAsInt());}}if(size>=1&&size<=128&&!next.containsKey(index))next.put(index,size);}}catch(RuntimeException ignored){}var result=find(child.getAsJsonArray(branch),action,destination,variables,next);if(result!=null)return result;}}return null;}    
    /**
     * Edits in place and recurses through every array and object value, so step objects nested
     * inside other step objects are renamed too.
     */
    static void rename(JsonElement element,String from,String to){if(element.isJsonArray())for(var value:element.getAsJsonArray())rename(value,from,to);else if(element.isJsonObject()){var object=element.getAsJsonObject();if(StepValues.isStep(object)&&object.get("step").isJsonPrimitive()&&object.get("step").getAsString().equals(from))object.addProperty("step",to);for(var child:object.entrySet())rename(child.getValue(),from,to);}}
}
