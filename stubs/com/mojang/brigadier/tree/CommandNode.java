// Stand-in for Minecraft 1.20.1 (com.mojang libraries bundled with the game): plain replacement so the mod can run here.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;

/** A node of the command tree. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }
}
