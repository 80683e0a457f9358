// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** SavedData of one level, in its data folder as <name>.dat. */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) {
        return dataFolder.resolve(name + ".dat").toFile();
    }

    /** computeIfAbsent(load, create, name) */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        T fresh = create.get();
        m_164855_(name, fresh);
        return fresh;
    }

    /** get(load, name): cached, else read from disk, else null */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File file = file(name);
        // A missing file or failed read leaves no cache entry, so later calls look at disk again;
        // the game caches the null result.
        if (!file.exists()) return null;
        try {
            // The tag is used as stored, with no data version upgrade as the game applies.
            CompoundTag root = NbtIo.m_128937_(file);
            T data = load.apply(root.m_128469_("data"));
            cache.put(name, data);
            return data;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    /** set(name, data) */
    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    /** save: writes every dirty entry */
    public void m_78151_() {
        cache.forEach((name, data) -> data.m_77757_(file(name)));
    }
}
