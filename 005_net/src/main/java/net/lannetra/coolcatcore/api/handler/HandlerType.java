package net.lannetra.coolcatcore.api.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of handler (an inventory, an energy store...) that blocks and items expose: a typed key
 * that block entities answer through {@link HandlerProvider} and items through
 * {@link ItemHandlerProvider}.
 *
 * @param <T> the handler type
 */
public final class HandlerType<T> {
    private static final Map<ResourceLocation, HandlerType<?>> TYPES = new ConcurrentHashMap<>();

    private final ResourceLocation id;

    private HandlerType(ResourceLocation id) {
        this.id = id;
    }

    /** Creates the handler type {@code id}, whose handlers are {@code handlerClass}es. */
    public static <T> HandlerType<T> create(ResourceLocation id, Class<T> handlerClass) {
        var type = new HandlerType<T>(id);
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalStateException("Duplicate handler type " + id);
        }
        return type;
    }

    public ResourceLocation id() {
        return id;
    }

    /**
     * The handler of the block at {@code pos} on {@code side}, or {@code null}.
     *
     * @param state       the block's state, or {@code null} to read it
     * @param blockEntity the block's entity, or {@code null} to look it up
     */
    @Nullable
    public T find(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, @Nullable Direction side) {
        if (state == null) {
            state = level.getBlockState(pos);
        }
        if (blockEntity == null && state.hasBlockEntity()) {
            blockEntity = level.getBlockEntity(pos);
        }
        if (blockEntity instanceof HandlerProvider provider && !blockEntity.isRemoved()) {
            return provider.getHandler(this, side);
        }
        return null;
    }

    /** The handler of the block at {@code pos} on {@code side}, or {@code null}. */
    @Nullable
    public T find(Level level, BlockPos pos, @Nullable Direction side) {
        return find(level, pos, null, null, side);
    }

    /** The handler of {@code stack}, or {@code null}. */
    @Nullable
    public T find(ItemStack stack) {
        if (!stack.isEmpty() && stack.getItem() instanceof ItemHandlerProvider provider) {
            return provider.getHandler(this, stack);
        }
        return null;
    }

    /** A cache of the handler at {@code pos} on {@code side}. */
    public BlockHandlerCache<T> cache(Level level, BlockPos pos, @Nullable Direction side) {
        return new BlockHandlerCache<>(this, level, pos, side, null);
    }

    /** A cache of the handler at {@code pos} on {@code side}, calling {@code onInvalidate} when it is dropped. */
    public BlockHandlerCache<T> cache(Level level, BlockPos pos, @Nullable Direction side, Runnable onInvalidate) {
        return new BlockHandlerCache<>(this, level, pos, side, onInvalidate);
    }

    /** Drops every cached handler at {@code pos}: the handlers there changed. */
    public static void invalidate(Level level, BlockPos pos) {
        CommonServices.get().invalidateBlockHandlers(level, pos);
    }
}
