// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Plain registry kept in insertion order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Plain: adds an entry. */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, holder);
        ids.put(value, id);
        return holder;
    }

    /** Plain: sets every entry's tags from tag name to member ids. */
    public void bindTags(Map<TagKey<T>, List<ResourceLocation>> tags) {
        Map<ResourceLocation, Set<TagKey<T>>> byEntry = new HashMap<>();
        tags.forEach((tag, members) -> members.forEach(id -> byEntry.computeIfAbsent(id, k -> new HashSet<>()).add(tag)));
        byId.forEach((id, holder) -> holder.bindTags(byEntry.getOrDefault(id, Set.of())));
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        // Only the key's location is looked up, so a key of another registry with the same
        // location finds an entry here; the game's registry matches the whole key and gives empty.
        return Optional.ofNullable(byId.get(k.m_135782_()));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::m_203334_).collect(Collectors.toList()).iterator();
    }
}
