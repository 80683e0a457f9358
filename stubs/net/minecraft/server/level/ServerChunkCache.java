// Stand-in for Minecraft 1.20.1 (net.minecraft): plain replacement so the mod can run here.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** The chunk source of a server level. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: null when not loaded */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.chunkLoaded(chunkX, chunkZ) ? new LevelChunk(level, chunkX, chunkZ) : null;
    }
}
