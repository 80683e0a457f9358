// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry of values by id. */
public interface Registry<T> extends Iterable<T> {
    /** key */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** get(id): null when absent */
    T m_7745_(ResourceLocation id);

    /** get(key): null when absent */
    T m_6246_(ResourceKey<T> key);

    /** getKey(value) */
    ResourceLocation m_7981_(T value);

    /** getHolder(key) */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** getHolderOrThrow(key) */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** containsKey */
    default boolean m_7804_(ResourceLocation id) {
        return m_6566_().contains(id);
    }
}
