package net.lannetra.coolcatcore.api.attachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.attachment.AttachmentBundle;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The {@link Attachment}s of one mod. Item stacks carry a mod's attachments in one data component,
 * the registry's {@link #bundleComponent()}.
 */
public final class AttachmentRegistry {
    private static final List<AttachmentRegistry> REGISTRIES = new CopyOnWriteArrayList<>();
    private static final Map<ResourceLocation, Attachment<?>> ATTACHMENTS = new ConcurrentHashMap<>();

    private final String modId;
    private final Map<ResourceLocation, Attachment<?>> attachments = new ConcurrentHashMap<>();
    private final DataComponentType<AttachmentBundle> bundleComponent;

    private AttachmentRegistry(String modId) {
        this.modId = modId;
        this.bundleComponent = DataComponentType.<AttachmentBundle>builder()
                .persistent(AttachmentBundle.codec(this))
                .networkSynchronized(AttachmentBundle.streamCodec(this))
                .build();
    }

    /** Creates the attachment registry of {@code modId}. */
    public static AttachmentRegistry create(String modId) {
        for (AttachmentRegistry registry : REGISTRIES) {
            if (registry.modId.equals(modId)) {
                throw new IllegalStateException("Mod " + modId + " already has an attachment registry");
            }
        }
        var registry = new AttachmentRegistry(modId);
        REGISTRIES.add(registry);
        return registry;
    }

    /** Every attachment registry, in creation order. */
    public static Collection<AttachmentRegistry> all() {
        return REGISTRIES;
    }

    /** The attachment declared under {@code id} in any registry, or {@code null}. */
    @Nullable
    public static Attachment<?> find(ResourceLocation id) {
        return ATTACHMENTS.get(id);
    }

    /** Starts declaring the attachment {@code <modId>:<name>}, holding {@code defaultValue} until set. */
    public <T> Attachment.Builder<T> builder(String name, Supplier<T> defaultValue) {
        return new Attachment.Builder<>(this, ResourceLocation.fromNamespaceAndPath(modId, name), defaultValue);
    }

    /** The attachments declared here. */
    public Collection<Attachment<?>> attachments() {
        return attachments.values();
    }

    /** The data component of an item stack holding this registry's attachments. */
    public DataComponentType<AttachmentBundle> bundleComponent() {
        return bundleComponent;
    }

    <T> Attachment<T> add(Attachment<T> attachment) {
        if (ATTACHMENTS.putIfAbsent(attachment.id(), attachment) != null) {
            throw new IllegalStateException("Duplicate attachment " + attachment.id());
        }
        attachments.put(attachment.id(), attachment);
        return attachment;
    }
}
