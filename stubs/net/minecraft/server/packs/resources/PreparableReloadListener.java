// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.server.packs.resources;

/** A listener run on resource reload (minimal; created by H-forge for the reload-listener event). */
public interface PreparableReloadListener {
}
