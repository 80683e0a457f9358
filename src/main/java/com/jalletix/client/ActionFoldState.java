/*
 * Remembers which action objects and branch arrays in a spell's action tree are folded, and counts
 * actions in that tree. `collapseAll` and `actionCount` walk the tree recursively, finding child
 * sequences through the branch names that `ActionCatalog` lists for each action type.
 */
package com.jalletix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalletix.custom.ActionCatalog;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Tracks which action nodes are folded, by identity rather than by equal values. */
final class ActionFoldState {
    /**
     * JSON objects hash by content, so a node edited after folding would be lost in a value-based
     * set; the identity map avoids this.
     */
    private final Set<JsonElement> collapsed = Collections.newSetFromMap(new IdentityHashMap<>());

    boolean isCollapsed(JsonElement node) { return collapsed.contains(node); }
    void setCollapsed(JsonElement node, boolean value) {
        Objects.requireNonNull(node, "Fold node");
        if (value) collapsed.add(node); else collapsed.remove(node);
    }
    void toggle(JsonElement node) { setCollapsed(node, !isCollapsed(node)); }
    void expandAll() { collapsed.clear(); }

    void collapseAll(JsonArray root) {
        // Clearing first drops nodes that are no longer in the tree.
        collapsed.clear();
        collapseSequence(root);
    }

    private void collapseSequence(JsonArray sequence) {
        for (JsonElement element : sequence) {
            if (!isAction(element)) continue;
            JsonObject action = element.getAsJsonObject();
            List<JsonArray> branches = branches(action);
            // Only actions with at least one branch array are marked, so leaf actions never fold.
            if (!branches.isEmpty()) collapsed.add(action);
            for (JsonArray branch : branches) {
                // Each non-empty branch array is folded on its own, separately from its action.
                if (branch.size() > 0) collapsed.add(branch);
                collapseSequence(branch);
            }
        }
    }

    static int actionCount(JsonArray sequence) {
        int count = 0;
        for (JsonElement element : sequence) {
            if (!isAction(element)) continue;
            count++;
            for (JsonArray branch : branches(element.getAsJsonObject())) count += actionCount(branch);
        }
        return count;
    }

    /**
     * Requiring a primitive `type` keeps the `getAsString` call in `branches` from failing on
     * objects or arrays.
     */
    private static boolean isAction(JsonElement element) {
        return element.isJsonObject() && element.getAsJsonObject().has("type")
                && element.getAsJsonObject().get("type").isJsonPrimitive();
    }

    private static List<JsonArray> branches(JsonObject action) {
        // An unknown type yields no branches, and branch names that are missing or not arrays are
        // skipped.
        return ActionCatalog.find(action.get("type").getAsString()).stream()
                .flatMap(entry -> entry.branches().stream())
                .map(action::get).filter(value -> value != null && value.isJsonArray())
                .map(JsonElement::getAsJsonArray).toList();
    }
}
