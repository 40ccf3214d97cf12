package net.lannetra.coolcatcore.api.attachment;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ItemStackAttachments;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Reads and writes the {@link Attachment}s of an object. Obtain one with
 * {@link #of}, {@link #global} or {@link #of(ItemStack)} for the kind of object you have.
 */
public interface AttachmentHolder {

    // -- Resolution -----------------------------------------------------------------------

    /** The holder of {@code entity}'s attachments. */
    static AttachmentHolder of(Entity entity) {
        // The cast throws ClassCastException unless the entity implements AttachmentStoreAccess,
        // so only objects that implement it can be passed here.
        return ((AttachmentStoreAccess) entity).coolcatlib$getOrCreateAttachments();
    }

    /** The holder of {@code blockEntity}'s attachments. */
    static AttachmentHolder of(BlockEntity blockEntity) {
        return ((AttachmentStoreAccess) blockEntity).coolcatlib$getOrCreateAttachments();
    }

    /** The holder of {@code level}'s attachments. */
    static AttachmentHolder of(Level level) {
        return ((AttachmentStoreAccess) level).coolcatlib$getOrCreateAttachments();
    }

    /** The holder of {@code server}'s attachments. */
    static AttachmentHolder of(MinecraftServer server) {
        return ((AttachmentStoreAccess) server).coolcatlib$getOrCreateAttachments();
    }

    /** The global attachments of the world behind {@code level}. */
    static AttachmentHolder global(Level level) {
        return ServerAttachments.global(level);
    }

    /** A new holder of {@code stack}'s attachments. */
    static AttachmentHolder of(ItemStack stack) {
        // Each call builds a new holder, so two calls for the same stack give distinct holder
        // objects that wrap one stack.
        return new ItemStackAttachments(stack);
    }

    // -- Access ---------------------------------------------------------------------------

    /** The object these attachments belong to. */
    Object owner();

    /** Whether this is the client-side holder. */
    boolean isClientSide();

    /** Whether the underlying object is still valid. */
    boolean isValid();

    /** The value of {@code type}. */
    <T> T get(Attachment<T> type);

    /** Stores {@code value} for {@code type}. */
    <T> void set(Attachment<T> type, T value);

    /** {@link #get}, transformed by {@code function}, written back and returned —
     *  {@code holder.update(POINTS, x -> x + 10)}. */
    default <T> T update(Attachment<T> type, UnaryOperator<T> function) {
        // Read, transform, then write through set so the result passes through set's own handling.
        // A write made between get and set is overwritten. For example, with POINTS at 5, x -> x +
        // 10 stores and returns 15.
        T value = function.apply(get(type));
        set(type, value);
        return value;
    }

    /** Mutates the value of {@code type} in place with {@code mutator}. */
    <T> void modify(Attachment<T> type, Consumer<T> mutator);

    /** Marks {@code type}'s value dirty. */
    void markDirty(Attachment<?> type);

    /** Whether a value is currently stored for {@code type}. */
    boolean has(Attachment<?> type);

    /** Resets {@code type}'s value. */
    void reset(Attachment<?> type);

    // -- Enumeration ----------------------------------------------------------------------

    /** The attachment types of this holder. */
    Set<Attachment<?>> attachments();
}
