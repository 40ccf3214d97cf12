package net.lannetra.coolcatcore.api.event.v2.common;

import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;

/**
 * Events related to blocks being placed, broken and trampled.
 */
public final class BlockEvents {

    /** Fired with the drops of a broken block; listeners may change the items and the experience. */
    public static final EventInvoker<Drops> DROPS =
            EventInvoker.create(Drops.class, listeners -> (level, pos, state, breaker, tool, items, experience) -> {
                for (Drops listener : listeners) listener.onDrops(level, pos, state, breaker, tool, items, experience);
            });

    /** Fired when an entity is about to place a block; can block the placement. */
    public static final EventInvoker<Place> PLACE =
            EventInvoker.create(Place.class, listeners -> (level, pos, state, entity, stack) -> {
                for (Place listener : listeners) {
                    EventResult result = listener.onPlace(level, pos, state, entity, stack);
                    if (result.isInterrupt()) return result;
                }
                return EventResult.PASS;
            });

    /** Fired when an entity is about to trample farmland; can block the trampling. */
    public static final EventInvoker<Trample> TRAMPLE =
            EventInvoker.create(Trample.class, listeners -> (level, pos, state, entity) -> {
                for (Trample listener : listeners) {
                    EventResult result = listener.onTrample(level, pos, state, entity);
                    if (result.isInterrupt()) return result;
                }
                return EventResult.PASS;
            });

    private BlockEvents() {}

    /** @see #DROPS */
    @FunctionalInterface
    public interface Drops {
        void onDrops(ServerLevel level, BlockPos pos, BlockState state, @Nullable Entity breaker, ItemStack tool,
                     List<ItemStack> items, MutableInt experience);
    }

    /** @see #PLACE */
    @FunctionalInterface
    public interface Place {
        EventResult onPlace(Level level, BlockPos pos, BlockState state, @Nullable Entity entity, ItemStack stack);
    }

    /** @see #TRAMPLE */
    @FunctionalInterface
    public interface Trample {
        EventResult onTrample(ServerLevel level, BlockPos pos, BlockState state, Entity entity);
    }
}
