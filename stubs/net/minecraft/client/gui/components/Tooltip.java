// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement so the mod can run here.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.network.chat.Component;

/** The text a widget shows while hovered. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    /** create(message) */
    public static Tooltip m_257550_(Component message) { return new Tooltip(message); }

    /** Plain: its lines (split at line breaks). */
    public List<String> lines() { return List.of(message.getString().split("\n", -1)); }
}
