// Stand-in for the game's ServerChunkCache (net.minecraft.server.level): holds the level's ChunkMap.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    /** The chunk if it is loaded (made), else null. */
    public LevelChunk getChunkNow(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        for (LevelChunk chunk : level.loadedChunks()) {
            if (chunk.getPos().equals(pos)) return chunk;
        }
        return null;
    }

    public void tick() {
        chunkMap.tick();
    }
}
