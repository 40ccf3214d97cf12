/*
 * Adapts an item stack's data components to the holder interface. Each read takes the bundle of
 * the attachment's registry from the stack, and each write stores a new bundle back with
 * stack.set. No values are kept in this object, so two instances over the same stack see the same
 * data.
 */
package net.lannetra.coolcatcore.internal.attachment;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentHolder;
import net.lannetra.coolcatcore.api.attachment.AttachmentRegistry;
import net.minecraft.world.item.ItemStack;

/**
 * The attachments of an item stack, kept in its registries' bundle components. Stack values are
 * replaced rather than shared: each write stores a new bundle.
 */
public final class ItemStackAttachments implements AttachmentHolder {
    private final ItemStack stack;

    public ItemStackAttachments(ItemStack stack) {
        this.stack = stack;
    }

    private AttachmentBundle bundle(Attachment<?> type) {
        return stack.getOrDefault(type.registry().bundleComponent(), AttachmentBundle.EMPTY);
    }

    @Override
    public Object owner() {
        return stack;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public boolean isValid() {
        return !stack.isEmpty();
    }

    @Override
    public <T> T get(Attachment<T> type) {
        T value = bundle(type).get(type);
        // An absent value gives a fresh default on each call without storing it, so edits to that
        // default are lost unless set is called.
        return value != null ? value : type.createDefault();
    }

    @Override
    public <T> void set(Attachment<T> type, T value) {
        stack.set(type.registry().bundleComponent(), bundle(type).with(type, value));
    }

    @Override
    public <T> void modify(Attachment<T> type, Consumer<T> mutator) {
        T value = get(type);
        // The edited value is written back with set, because a default from get is not stored and
        // the stack only sees a change when a new bundle is set.
        mutator.accept(value);
        set(type, value);
    }

    @Override
    public void markDirty(Attachment<?> type) {
        AttachmentBundle bundle = bundle(type);
        if (bundle.has(type)) {
            // Sets an equal but new bundle, so the stack records a component write after a value
            // was edited in place; an absent attachment is left alone.
            stack.set(type.registry().bundleComponent(), new AttachmentBundle(bundle.values()));
        }
    }

    @Override
    public boolean has(Attachment<?> type) {
        return bundle(type).has(type);
    }

    @Override
    public void reset(Attachment<?> type) {
        AttachmentBundle left = bundle(type).without(type);
        // When no attachment of this registry is left, setting null removes the component instead
        // of storing an empty bundle.
        stack.set(type.registry().bundleComponent(), left == AttachmentBundle.EMPTY ? null : left);
    }

    @Override
    public Set<Attachment<?>> attachments() {
        // Collects keys from every registry, because each registry keeps its own component on the
        // stack.
        Set<Attachment<?>> types = new HashSet<>();
        for (AttachmentRegistry registry : AttachmentRegistry.all()) {
            types.addAll(stack.getOrDefault(registry.bundleComponent(), AttachmentBundle.EMPTY).values().keySet());
        }
        return types;
    }
}
