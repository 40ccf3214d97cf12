// Stand-in for the game's ClientboundLevelChunkPacketData (net.minecraft.network.protocol.game): a chunk's sections as
// bytes and its block entities. The program's mixin hooks in at the end of the constructor: the block entities a
// block view hides from the player the packet is built for are left out.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lannetra.coolcatcore.internal.block.BlockViewRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundLevelChunkPacketData {
    private final byte[] buffer;
    private final List<BlockEntityInfo> blockEntitiesData = new ArrayList<>();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        for (LevelChunkSection section : chunk.getSections()) {
            section.write(data);
        }
        this.buffer = new byte[data.readableBytes()];
        data.unwrap().readBytes(this.buffer);
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            blockEntitiesData.add(new BlockEntityInfo(blockEntity.getBlockPos(), blockEntity.getType()));
        }
        BlockViewRegistry.Look look = BlockViewRegistry.buildingFor();
        if (look != null) {
            Iterator<BlockEntityInfo> datas = blockEntitiesData.iterator();
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (!datas.hasNext()) {
                    break;
                }
                datas.next();
                if (BlockViewRegistry.hides(look, blockEntity.getBlockState())) {
                    datas.remove();
                }
            }
        }
    }

    public FriendlyByteBuf getReadBuffer() {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
    }

    public List<BlockEntityInfo> getBlockEntitiesData() {
        return blockEntitiesData;
    }

    public record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type) {
    }
}
