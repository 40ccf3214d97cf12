// Stand-in for the game's ClientboundLevelChunkWithLightPacket (net.minecraft.network.protocol.game): a whole chunk
// sent to a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;

    /**
     * The light engine and both filters are ignored here; the game's packet also carries the
     * chunk's light data.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChangedLightSectionFilter,
                                                BitSet blockChangedLightSectionFilter) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }
}
