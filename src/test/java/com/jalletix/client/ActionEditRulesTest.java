/*
 * Checks the editor's rename rules and field visibility on raw action JSON. ActionDraft edits one
 * action inside the root list and, on apply, carries a saveAs rename to the references that point
 * at it; TimerNames renames a timer along with the stopTimer actions that name no timer;
 * ActionPresentation decides which fields of an action entry are shown.
 */
package com.jalletix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalletix.custom.ActionCatalog;
import com.jalletix.custom.TimerNames;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The editor's rules for renames carried to references and for the fields an action shows. */
class ActionEditRulesTest {
    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    @Test
    void aForEachEffectRenameLeavesASharedVariableToTheReferencesOutsideTheLoop() {
        // The variable fx points at the name orb, which both the spawn and the loop use.
        JsonObject variables = json("{\"fx\": \"orb\"}");
        JsonArray root = JsonParser.parseString("""
                [{"type": "spawnEffect", "saveAs": "orb"},
                 {"type": "playAnimation", "effect": {"var": "fx"}},
                 {"type": "forEachEffect", "saveAs": "orb", "actions": [{"type": "removeEffect", "effect": {"var": "fx"}}]}]
                """).getAsJsonArray();
        JsonObject loop = root.get(2).getAsJsonObject();
        // The draft covers the loop action within the whole root and the variables object.
        ActionDraft draft = new ActionDraft(root, variables, loop);
        draft.action().addProperty("saveAs", "member");
        draft.apply();
        // fx still means orb, because playAnimation outside the loop uses it too.
        assertEquals("orb", variables.get("fx").getAsString());
        // Inside the loop the reference becomes the plain string "member" instead of the shared
        // variable.
        assertEquals("member", loop.getAsJsonArray("actions").get(0).getAsJsonObject().get("effect").getAsString());
    }

    @Test
    void aTimerNamedCurrentIsRenamedWithTheStopTimersThatLeaveOutTheirTimer() {
        JsonArray root = JsonParser.parseString("""
                [{"type": "startTimer", "name": "current", "actions": [{"type": "stopTimer"}]}]
                """).getAsJsonArray();
        JsonObject timer = root.get(0).getAsJsonObject();
        // rename returns null here, and the timer takes the new name.
        assertNull(TimerNames.rename(root, new JsonObject(), timer, "Blast"));
        assertEquals("Blast", TimerNames.name(timer));
        // The stopTimer now names Blast explicitly.
        assertEquals("Blast", timer.getAsJsonArray("actions").get(0).getAsJsonObject().get("timer").getAsString());
    }

    @Test
    void aPerStepLayoutShowsTheRandomDistanceField() {
        ActionCatalog.Entry points = ActionCatalog.find("atPoints").orElseThrow();
        // One of the layout's values is "random", which makes the randomRadius field visible.
        JsonObject action = json("{\"type\": \"atPoints\", \"layout\": {\"step\": \"wave\", \"values\": [\"ring\", \"random\"]}}");
        assertTrue(ActionPresentation.visibleFields(points, action, new JsonObject()).stream()
                .anyMatch(field -> field.name().equals("randomRadius")));
    }
}
