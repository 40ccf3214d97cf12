// Stand-in for the game's Block (net.minecraft.world.level.block): a kind of block, and the loot and experience it
// drops when broken.
package net.minecraft.world.level.block;

import java.util.List;

import net.lannetra.coolcatcore.internal.event.BlockDrops;
import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

public class Block {
    /** The ids block states are sent by. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final BlockState defaultBlockState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultBlockState;
    }

    /** The loot table of the block, {@code <namespace>:blocks/<path>} of its id. */
    public ResourceKey<LootTable> getLootTable() {
        return ResourceKey.create(Registries.LOOT_TABLE, BuiltInRegistries.BLOCK.getKey(this).withPath(path -> "blocks/" + path));
    }

    /** Forge's: the experience breaking the block drops; most blocks drop none. */
    public int getExpDrop(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        return 0;
    }

    /** A roll of the block's loot table. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity,
                                           ItemStack tool) {
        LootTable table = level.getServer().reloadableRegistries().getLootTable(state.getBlock().getLootTable());
        return table.getRandomItems(new LootContext(level));
    }

    /** Drops the block's loot where it stood. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity,
                                     ItemStack tool) {
        if (level instanceof ServerLevel serverLevel) {
            // CoolCatLib's BlockMixin, on the drops: they are held for the DROPS listeners.
            BlockDrops.hold(serverLevel, pos, state, entity, tool, getDrops(state, serverLevel, pos, blockEntity, entity, tool))
                    .forEach(stack -> popResource(level, pos, stack));
            // CoolCatLib's BlockMixin, at the tail: held drops are let go, unless a player's break holds them to its end.
            BlockDrops.release(serverLevel, pos);
        }
    }

    /** Drops {@code stack} as an item at the center of {@code pos}, on the server. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!level.isClientSide() && !stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, stack);
            item.setPos(Vec3.atCenterOf(pos));
            level.addEntity(item);
        }
    }

    public void popExperience(ServerLevel level, BlockPos pos, int amount) {
        // CoolCatLib's BlockMixin, at the head: experience of a break whose drops are held joins them.
        if (BlockDrops.holdExperience(level, pos, amount)) {
            return;
        }
        if (level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)) {
            ExperienceOrb.award(level, Vec3.atCenterOf(pos), amount);
        }
    }
}
