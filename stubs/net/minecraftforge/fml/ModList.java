// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.Set;

/** Which mods are loaded. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static Set<String> loaded = Set.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host: the ids of the loaded mods. */
    public static void setLoaded(Collection<String> modIds) {
        loaded = Set.copyOf(modIds);
    }
}
