package net.lannetra.coolcatcore.api.block;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentHolder;
import net.lannetra.coolcatcore.api.handler.HandlerMap;
import net.lannetra.coolcatcore.api.handler.HandlerProvider;
import net.lannetra.coolcatcore.api.handler.HandlerType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * {@link BlockEntity} base class with shortcuts for block-entity
 * {@linkplain Attachment attachments}, a {@link HandlerMap} backing
 * {@linkplain HandlerProvider handlers}, and a {@link #ticker} utility.
 */
public abstract class ExtendedBlockEntity extends BlockEntity implements HandlerProvider {

    /** The block entity's handlers; register further handlers here. */
    protected final HandlerMap handlers = new HandlerMap();

    protected ExtendedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // -- Attachments ----------------------------------------------------------------------

    /** Short for {@link AttachmentHolder#of(BlockEntity)}{@code (this)}. */
    public AttachmentHolder attachments() {
        // The holder is resolved again on every call, so each shortcut below repeats the lookup.
        return AttachmentHolder.of(this);
    }

    /** Short for {@link AttachmentHolder#of(BlockEntity)}{@code (this).get(type)}. */
    public <T> T get(Attachment<T> type) {
        return attachments().get(type);
    }

    /** Short for {@link AttachmentHolder#of(BlockEntity)}{@code (this).set(type, value)}. */
    public <T> void set(Attachment<T> type, T value) {
        attachments().set(type, value);
    }

    /** Short for {@link AttachmentHolder#of(BlockEntity)}{@code (this).update(type, function)}. */
    public <T> T update(Attachment<T> type, UnaryOperator<T> function) {
        return attachments().update(type, function);
    }

    /** Short for {@link AttachmentHolder#of(BlockEntity)}{@code (this).modify(type, mutator)}. */
    public <T> void modify(Attachment<T> type, Consumer<T> mutator) {
        attachments().modify(type, mutator);
    }

    // -- Handlers -------------------------------------------------------------------------

    @Override
    public @Nullable <T> T getHandler(HandlerType<T> type, @Nullable Direction direction) {
        return handlers.get(type, direction);
    }

    /**
     * Invalidates the cached handlers at this block entity's position; does nothing
     * while it has no level.
     */
    public void invalidateHandlers() {
        if (level != null) {
            // The handlers are invalidated only at this entity's own worldPosition. Other
            // positions keep their cached handlers.
            HandlerType.invalidate(level, worldPosition);
        }
    }

    // -- Lifecycle ------------------------------------------------------------------------

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    // -- Ticking --------------------------------------------------------------------------

    /** Server tick logic, called by the {@link #ticker} on server levels. */
    protected void serverTick(ServerLevel level) {
    }

    /** Client tick logic, called by the {@link #ticker} on other levels. */
    protected void clientTick(Level level) {
    }

    /**
     * Utility for {@link net.minecraft.world.level.block.EntityBlock#getTicker} implementations:
     * returns {@code null} unless {@code type} is {@code expected}; otherwise a ticker calling
     * {@link #serverTick} on server levels and {@link #clientTick} on any other level.
     */
    public static @Nullable <T extends BlockEntity> BlockEntityTicker<T> ticker(
            BlockEntityType<T> type, BlockEntityType<? extends ExtendedBlockEntity> expected) {
        // Reference comparison: only the very same type instance gets a ticker. A null result
        // means blocks of any other type are not ticked.
        if (type != expected) {
            return null;
        }
        return (level, pos, state, blockEntity) -> {
            // The cast succeeds because the ticker is only handed out when type is expected, and
            // expected is bounded to ExtendedBlockEntity subtypes. A ticker attached to another
            // type would throw ClassCastException here.
            ExtendedBlockEntity self = (ExtendedBlockEntity) blockEntity;
            // Any level that is not a ServerLevel, client levels included, falls through to
            // clientTick, so exactly one of the two hooks runs per tick.
            if (level instanceof ServerLevel server) {
                self.serverTick(server);
            } else {
                self.clientTick(level);
            }
        };
    }
}
