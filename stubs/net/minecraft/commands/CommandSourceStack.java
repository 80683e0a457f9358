// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.commands;

/** The source of a command (unused here beyond typing). */
public class CommandSourceStack {
}
