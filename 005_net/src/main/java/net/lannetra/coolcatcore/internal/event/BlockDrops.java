/*
 * Holds back the item and experience drops of a broken block so that BlockEvents.DROPS listeners
 * can edit them before anything spawns. hold stores the drops on a per-thread stack and returns an
 * empty list in their place. holdExperience adds experience to the top entry. breaking and broken
 * bracket a block break, saving and restoring any outer position. release spawns the drops right
 * away unless that position is the one being broken, in which case broken does it. drop pops the
 * matching top entry, fires the event, then spawns the items and any experience orb.
 */
package net.lannetra.coolcatcore.internal.event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

public final class BlockDrops {

    /**
     * Per-thread stack of held drops, with the newest on top. Only the top entry is ever matched
     * or released.
     */
    private static final ThreadLocal<Deque<Drop>> DROPS = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Position this thread is breaking between breaking and broken, or null outside that bracket.
     */
    private static final ThreadLocal<BlockPos> BREAKING = new ThreadLocal<>();

    private BlockDrops() {
    }

    public static List<ItemStack> hold(ServerLevel level, BlockPos pos, BlockState state, @Nullable Entity breaker,
                                       ItemStack tool, List<ItemStack> drops) {
        if (!BlockEvents.DROPS.hasListeners()) {
            return drops;
        }
        var held = DROPS.get();
        // With more than 64 held entries (for example 65), every unreleased entry is discarded
        // before the new one is pushed, so the stack cannot grow without bound.
        if (held.size() > 64) {
            held.clear();
        }
        // The position is made immutable and the drops are copied into a new ArrayList, so later
        // changes by the caller cannot reach the held entry and listeners get a list they can
        // change.
        held.push(new Drop(level, pos.immutable(), state, breaker, tool, new ArrayList<>(drops), new MutableInt()));
        // The empty list means the caller spawns nothing now. The items reappear only when drop
        // runs for this level and position.
        return List.of();
    }

    public static boolean holdExperience(ServerLevel level, BlockPos pos, int amount) {
        var drop = DROPS.get().peek();
        // Experience is held only when the top entry has the same level instance and an equal
        // position. A false result tells the caller the amount was not held.
        if (drop == null || drop.level != level || !drop.pos.equals(pos)) {
            return false;
        }
        drop.experience.add(amount);
        return true;
    }

    public static void release(ServerLevel level, BlockPos pos) {
        // The block currently bracketed by breaking is skipped here, so its drops wait for broken.
        // With no bracket, BREAKING is null and equals returns false.
        if (pos.equals(BREAKING.get())) {
            return;
        }
        drop(level, pos);
    }

    @Nullable
    public static BlockPos breaking(BlockPos pos) {
        // The previous position is returned so the caller can hand it back to broken, which
        // restores it for nested breaks.
        var outer = BREAKING.get();
        BREAKING.set(pos.immutable());
        return outer;
    }

    public static void broken(ServerLevel level, BlockPos pos, @Nullable BlockPos outer) {
        // The outer position is restored before dropping, so the bracket closes even if the top
        // entry does not match.
        BREAKING.set(outer);
        drop(level, pos);
    }

    private static void drop(ServerLevel level, BlockPos pos) {
        var held = DROPS.get();
        var drop = held.peek();
        // A mismatch leaves the stack untouched. Entries below the top are not searched.
        if (drop == null || drop.level != level || !drop.pos.equals(pos)) {
            return;
        }
        held.pop();
        // Listeners receive the mutable item list and the MutableInt, so changes they make decide
        // what is spawned below.
        BlockEvents.DROPS.invoker().onDrops(
                level,
                drop.pos,
                drop.state,
                drop.breaker,
                drop.tool,
                drop.items,
                drop.experience
        );
        for (var item : drop.items) {
            Block.popResource(level, drop.pos, item);
        }
        // An orb is awarded only for a positive total and only while the doBlockDrops rule is on.
        // For example, a listener that sets the experience to 0 prevents any orb.
        if (drop.experience.intValue() > 0 && level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)) {
            ExperienceOrb.award(level, Vec3.atCenterOf(drop.pos), drop.experience.intValue());
        }
    }

    private record Drop(ServerLevel level, BlockPos pos, BlockState state, @Nullable Entity breaker, ItemStack tool,
                        List<ItemStack> items, MutableInt experience) {

        @Nullable
        @Override
        public Entity breaker() {
            return breaker;
        }
    }
}
