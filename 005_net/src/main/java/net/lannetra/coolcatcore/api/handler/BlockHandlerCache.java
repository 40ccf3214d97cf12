package net.lannetra.coolcatcore.api.handler;

import net.lannetra.coolcatcore.internal.handler.HandlerCaches;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A cached handler for a {@link HandlerType} on a block position. Resolves the handler once,
 * then returns the same instance until the block state changes, the block entity is removed,
 * the position unloads or the cache is invalidated.
 *
 * @param <T> the handler type
 */
public final class BlockHandlerCache<T> {

    private final HandlerType<T> type;
    private final Level level;
    private final BlockPos pos;
    @Nullable
    private final Direction side;
    @Nullable
    private final Runnable onInvalidate;

    @Nullable
    private T handler;
    @Nullable
    private BlockState state;
    private boolean valid;
    private boolean registered;

    BlockHandlerCache(HandlerType<T> type, Level level, BlockPos pos, @Nullable Direction side, @Nullable Runnable onInvalidate) {
        this.type = type;
        this.level = level;
        // Copied with immutable() so a caller reusing a mutable position cannot shift the cached
        // position.
        this.pos = pos.immutable();
        this.side = side;
        this.onInvalidate = onInvalidate;
    }

    /**
     * Returns the cached handler, resolving it only when needed.
     *
     * @return the handler, or {@code null} if there is none or the position is unloaded
     */
    @Nullable
    public T get() {
        // Checked before getBlockState so the state is never read at an unloaded position. The
        // next loaded call re-resolves.
        if (!level.isLoaded(pos)) {
            valid = false;
            handler = null;
            return null;
        }

        BlockState current = level.getBlockState(pos);
        // States are compared by identity. A changed state, a removed block entity or an earlier
        // invalidate triggers a fresh lookup.
        if (!valid || current != state || (blockEntity != null && blockEntity.isRemoved())) {
            state = current;
            // The block entity is only fetched when the state declares one, and is null otherwise.
            blockEntity = current.hasBlockEntity() ? level.getBlockEntity(pos) : null;
            handler = type.find(level, pos, current, blockEntity, side);
            valid = true;
            // Registers once per resolve cycle. invalidate clears the flag, so the next resolve
            // registers again.
            if (!registered) {
                registered = true;
                HandlerCaches.register(level, pos, this);
            }
        }

        return handler;
    }

    /**
     * Drops the cached handler so it is re-resolved on the next {@link #get()}.
     */
    public void invalidate() {
        valid = false;
        registered = false;
        handler = null;
        blockEntity = null;
        // Runs after the fields are cleared, so a get() from the callback resolves afresh.
        if (onInvalidate != null) {
            onInvalidate.run();
        }
    }

    /**
     * @return the handler type this caches
     */
    public HandlerType<T> type() {
        return type;
    }

    public Level level() {
        return level;
    }

    public BlockPos pos() {
        return pos;
    }

    @Nullable
    public Direction side() {
        return side;
    }

    @Nullable
    private BlockEntity blockEntity;
}
