// Stand-in for Minecraft 1.20.1 (com.mojang libraries bundled with the game): plain replacement so the mod can run here.
package com.mojang.brigadier.tree;

/** The root of the command tree. */
public class RootCommandNode<S> extends CommandNode<S> {
}
