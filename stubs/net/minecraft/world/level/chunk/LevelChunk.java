// Stand-in for the game's LevelChunk (net.minecraft.world.level.chunk): a 16-block column of sections from y -64 to 320.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The height here is fixed at 24 sections from y -64, where the game takes it from the level's
 * dimension.
 */
public class LevelChunk {
    public static final int MIN_Y = -64;
    public static final int SECTIONS = 24;

    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[SECTIONS];

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        for (int i = 0; i < SECTIONS; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionIndex(int y) {
        return (y - MIN_Y) >> 4;
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= SECTIONS) {
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** {@return the state that was there} */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= SECTIONS) {
            return state;
        }
        return sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }

    /** The block entities standing in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // The game returns the chunk's own live map; this builds a new map on each call, so edits
        // to it change nothing.
        Map<BlockPos, BlockEntity> inChunk = new LinkedHashMap<>();
        level.blockEntitiesIn(pos).forEach(blockEntity -> inChunk.put(blockEntity.getBlockPos(), blockEntity));
        return inChunk;
    }
}
