// Stand-in for Minecraft Forge 47 (net.minecraftforge): plain replacement so the mod can run here.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry in registration order. Every instance joins the ordered list all(). */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final List<ForgeRegistry<?>> ALL = new ArrayList<>();

    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public ForgeRegistry(ResourceKey<? extends Registry<V>> key) {
        this.key = (ResourceKey<Registry<V>>) key;
        ForgeRegistries.init();
        synchronized (ALL) {
            if (ALL.stream().anyMatch(registry -> registry.key.equals(key))) {
                throw new IllegalStateException("Registry already exists: " + key.m_135782_());
            }
            ALL.add(this);
        }
    }

    /** Host: every registry, in creation order (the Forge registries first). */
    public static List<ForgeRegistry<?>> all() {
        ForgeRegistries.init();
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(ResourceLocation id, V value) {
        // Null ids or values give IllegalArgumentException here, unlike the NullPointerException
        // from Forge's precondition checks, and no lock refuses late entries as Forge does once a
        // registry is frozen.
        if (id == null || value == null) {
            throw new IllegalArgumentException("Registry " + getRegistryName() + ": null id or value");
        }
        // A repeated id throws IllegalStateException here, even when the same value comes again.
        // Forge throws IllegalArgumentException for a clashing id and only logs a warning when the
        // same value returns under its own id.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Registry " + getRegistryName() + ": duplicate id " + id);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Registry " + getRegistryName() + ": " + value
                    + " is already registered as " + byValue.get(value));
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Collection<V> getValues() {
        return Collections.unmodifiableCollection(byId.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + "]";
    }
}
