/*
 * Keeps, per thread, the block position being mined, so the break-speed and harvest-check hooks,
 * which receive only a player and a state, can pass that position to PlayerEvents listeners. enter
 * sets it and returns the outer value, which exit restores. Outside such a bracket the position
 * passed is null.
 */
package net.lannetra.coolcatcore.internal.event;

import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class MiningContext {

    private static final ThreadLocal<BlockPos> POS = new ThreadLocal<>();

    private MiningContext() {
    }

    @Nullable
    public static BlockPos enter(BlockPos pos) {
        var outer = POS.get();
        POS.set(pos);
        return outer;
    }

    public static void exit(@Nullable BlockPos outer) {
        POS.set(outer);
    }

    public static float breakSpeed(Player player, BlockState state, float speed) {
        if (!PlayerEvents.BREAK_SPEED.hasListeners()) {
            return speed;
        }
        // A listener's interrupt value replaces the speed. For example, an interrupt of 2.0
        // returns 2.0, and no interrupt returns the speed given.
        return PlayerEvents.BREAK_SPEED.invoker()
                .onBreakSpeed(player, state, POS.get(), speed)
                .getInterrupt()
                .orElse(speed);
    }

    public static boolean canHarvest(Player player, BlockState state, boolean canHarvest) {
        if (!PlayerEvents.HARVEST_CHECK.hasListeners()) {
            return canHarvest;
        }
        // An interrupt decides the result. Without one, the original canHarvest is kept.
        return PlayerEvents.HARVEST_CHECK.invoker()
                .onHarvestCheck(player, state, POS.get(), canHarvest)
                .getInterrupt()
                .orElse(canHarvest);
    }
}
