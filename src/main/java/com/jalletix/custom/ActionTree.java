/*
 * Locates and reorders action objects in a nested JSON spell tree, where any array-valued property
 * of an action is treated as a child list. Objects and lists are matched by reference, not by
 * content. problem validates a requested move and returns a message, or null if the move is
 * allowed. move re-runs that check, then removes the action from its list and inserts it at the
 * adjusted index in the destination.
 */
package com.jalletix.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** Pure helpers for locating and moving actions inside the nested spell tree. */
public final class ActionTree {
    /**
     * depth counts lists from the root: 0 for the root array and 1 for a branch of a top-level
     * action.
     */
    public record Location(JsonArray parent, int index, int depth) {}
    /**
     * error is null whenever the request was valid. moved is false with no error when the action
     * already sits at the requested spot.
     */
    public record MoveResult(boolean moved, String error) {
        public boolean accepted() { return error == null; }
    }

    private ActionTree() {}

    public static Location find(JsonArray root, JsonObject action) {
        return find(root, action, 0);
    }

    /**
     * Depth-first search that stops at the first identical reference. It throws
     * IllegalStateException if any element is not a JSON object.
     */
    private static Location find(JsonArray sequence, JsonObject action, int depth) {
        for (int i = 0; i < sequence.size(); i++) {
            JsonObject current = sequence.get(i).getAsJsonObject();
            if (current == action) return new Location(sequence, i, depth);
            for (JsonArray branch : branches(current)) {
                Location location = find(branch, action, depth + 1);
                if (location != null) return location;
            }
        }
        return null;
    }

    public static String problem(JsonArray root, JsonObject action, JsonArray destination,
            int insertionIndex, int maxDepth) {
        Location source = find(root, action);
        if (source == null) return "That action is no longer in this spell.";
        if (insertionIndex < 0 || insertionIndex > destination.size()) {
            return "Choose a valid insertion position.";
        }
        // Rejects a destination that is one of the action's own branches or lies beneath them,
        // since inserting there would cut the action off from the tree.
        if (contains(action, destination)) {
            return "A group cannot be moved inside itself or its descendants.";
        }
        int destinationDepth = depthOf(root, destination, 0);
        if (destinationDepth < 0) return "That destination is no longer in this spell.";
        // Example: moving a group whose children have no branches (nested depth 1) into a branch
        // of a top-level action (depth 1) gives 2. That move is rejected when maxDepth is 1.
        if (destinationDepth + nestedDepth(action) > maxDepth) {
            return "Actions may nest at most " + maxDepth + " levels.";
        }
        return null;
    }

    public static MoveResult move(JsonArray root, JsonObject action, JsonArray destination,
            int insertionIndex, int maxDepth) {
        String error = problem(root, action, destination, insertionIndex, maxDepth);
        if (error != null) return new MoveResult(false, error);
        Location source = find(root, action);
        // insertionIndex counts slots before removal, and removing an earlier item from the same
        // list shifts the later ones left. Example: in [A, B, C], moving A to index 2 gives target
        // 1, which yields [B, A, C].
        int target = insertionIndex
                - (source.parent() == destination && source.index() < insertionIndex ? 1 : 0);
        if (source.parent() == destination && source.index() == target) {
            return new MoveResult(false, null);
        }
        source.parent().remove(source.index());
        destination.add(action);
        // Appends the action, then shifts the tail right one place to open the slot at target.
        for (int i = destination.size() - 1; i > target; i--) destination.set(i, destination.get(i - 1));
        destination.set(target, action);
        return new MoveResult(true, null);
    }

    private static boolean contains(JsonObject action, JsonArray destination) {
        for (JsonArray branch : branches(action)) {
            if (branch == destination || depthOf(branch, destination, 0) >= 0) return true;
        }
        return false;
    }

    private static int depthOf(JsonArray sequence, JsonArray target, int depth) {
        if (sequence == target) return depth;
        for (JsonElement element : sequence) {
            for (JsonArray branch : branches(element.getAsJsonObject())) {
                int found = depthOf(branch, target, depth + 1);
                if (found >= 0) return found;
            }
        }
        return -1;
    }

    /**
     * An action with no array property counts 0; any branch, even an empty one, counts 1 plus the
     * depth of its deepest child.
     */
    private static int nestedDepth(JsonObject action) {
        int maximum = 0;
        for (JsonArray branch : branches(action)) {
            maximum = Math.max(maximum, 1);
            for (JsonElement child : branch) {
                maximum = Math.max(maximum, 1 + nestedDepth(child.getAsJsonObject()));
            }
        }
        return maximum;
    }

    private static List<JsonArray> branches(JsonObject action) {
        return action.entrySet().stream().map(Map.Entry::getValue)
                .filter(JsonElement::isJsonArray).map(JsonElement::getAsJsonArray).toList();
    }
}
