// Stand-in for Minecraft 1.20.1 (com.mojang libraries bundled with the game): plain replacement so the mod can run here.
package com.mojang.brigadier;

import com.mojang.brigadier.tree.RootCommandNode;

/** Holds the command tree. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }
}
