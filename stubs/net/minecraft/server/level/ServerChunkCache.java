// Stand-in for the game's ServerChunkCache (net.minecraft.server.level): holds the level's ChunkMap.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
    }

    public void tick() {
        chunkMap.tick();
    }
}
