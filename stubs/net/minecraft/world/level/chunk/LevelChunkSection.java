// Stand-in for the game's LevelChunkSection (net.minecraft.world.level.chunk): the block states of 16x16x16 blocks.
// It counts its changes and writes its states through block views, as the program's section mixin makes it.
package net.minecraft.world.level.chunk;

import net.lannetra.coolcatcore.internal.block.BlockViewRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection implements BlockViewRegistry.Tracked {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState());
    private int nonEmptyBlockCount;
    private int changes;

    @Override
    public int coolcatlib$getChanges() {
        return changes;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * The checkThreading flag is ignored, and unlike the game no ticking-block or fluid counts are
     * kept.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreading) {
        changes++;
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    /**
     * Unlike the game, no biome data follows the block states.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeShort(nonEmptyBlockCount);
        BlockViewRegistry.statesOf(this, states).write(buffer);
    }

    public void read(FriendlyByteBuf buffer) {
        nonEmptyBlockCount = buffer.readShort();
        states.read(buffer);
        changes++;
    }
}
