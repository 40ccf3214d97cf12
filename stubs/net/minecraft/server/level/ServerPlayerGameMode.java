// Stand-in for the game's ServerPlayerGameMode (net.minecraft.server.level): how a player breaks blocks on the server.
package net.minecraft.server.level;

import net.lannetra.coolcatcore.internal.event.BlockDrops;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    /**
     * Breaks the block at {@code pos} with the held tool: if the player may harvest it, the block drops its loot (through
     * its playerDestroy), then the experience Forge's break event gives. {@return whether the block was removed}
     */
    public boolean destroyBlock(BlockPos pos) {
        // CoolCatLib's ServerPlayerGameModeMixin, at the head: the drops are held to the end of the break.
        BlockPos outer = BlockDrops.breaking(pos);
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem();
        boolean canHarvest = player.hasCorrectToolForDrops(state, level, pos);
        int exp = state.getBlock().getExpDrop(state, level, pos, blockEntity, player, tool);
        boolean removed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (removed && canHarvest) {
            Block.dropResources(state, level, pos, blockEntity, player, tool);
            if (exp > 0) {
                state.getBlock().popExperience(level, pos, exp);
            }
        }
        // CoolCatLib's ServerPlayerGameModeMixin, at the return: the held drops are let go.
        BlockDrops.broken(level, pos, outer);
        return removed;
    }
}
