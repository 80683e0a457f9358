// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.client.settings;

/** When a key mapping is active and which other contexts it can conflict with. */
public interface IKeyConflictContext {
    boolean isActive();
}
