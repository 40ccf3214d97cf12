/*
 * Holds one registry's attachment values for an item stack as an immutable map, and converts it to
 * a saved form and a network form. The with and without methods return new bundles and leave this
 * one unchanged. The codec keys persistent values by attachment id. The stream codec writes a
 * count followed by id and value pairs for the attachments that have a stream codec. Decoding and
 * without return the shared EMPTY for an empty map, which ItemStackAttachments compares by
 * identity.
 */
package net.lannetra.coolcatcore.internal.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The attachments of one registry on an item stack: an immutable value of the registry's
 * {@linkplain AttachmentRegistry#bundleComponent() bundle component}.
 */
public record AttachmentBundle(Map<Attachment<?>, Object> values) {
    public static final AttachmentBundle EMPTY = new AttachmentBundle(Map.of());

    public AttachmentBundle {
        // Copying keeps the record immutable even if the caller goes on changing its map;
        // Map.copyOf also rejects null keys and values, and its iteration order is not the
        // caller's order.
        values = Map.copyOf(values);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(Attachment<T> attachment) {
        // Returns null when the attachment is absent; the cast relies on each value having been
        // stored under its own attachment.
        return (T) values.get(attachment);
    }

    public boolean has(Attachment<?> attachment) {
        return values.containsKey(attachment);
    }

    /** A bundle with {@code attachment} holding {@code value}. */
    public <T> AttachmentBundle with(Attachment<T> attachment, T value) {
        Map<Attachment<?>, Object> copy = new LinkedHashMap<>(values);
        copy.put(attachment, value);
        return new AttachmentBundle(copy);
    }

    /** A bundle without {@code attachment}. */
    public AttachmentBundle without(Attachment<?> attachment) {
        if (!has(attachment)) {
            // Returning this when there is nothing to remove avoids a copy and keeps an already
            // empty bundle identical to EMPTY.
            return this;
        }
        Map<Attachment<?>, Object> copy = new LinkedHashMap<>(values);
        copy.remove(attachment);
        // Removing the last value yields EMPTY: a bundle holding one attachment, without that
        // attachment, is EMPTY. ItemStackAttachments.reset then clears the component.
        return copy.isEmpty() ? EMPTY : new AttachmentBundle(copy);
    }

    /** Saves the {@linkplain Attachment#isPersistent() persistent} values of {@code registry}, by id. */
    @SuppressWarnings("unchecked")
    public static Codec<AttachmentBundle> codec(AttachmentRegistry registry) {
        // For each id in the saved map, this picks the codec of the first persistent attachment of
        // this registry with that id. An unknown or non-persistent id gets a codec that fails in
        // both directions, so its entry becomes an error instead of a value.
        Codec<Map<ResourceLocation, Object>> byId = Codec.dispatchedMap(ResourceLocation.CODEC,
                id -> registry.attachments().stream()
                        .filter(attachment -> attachment.id().equals(id) && attachment.isPersistent())
                        .<Codec<?>>map(Attachment::codec)
                        .findFirst()
                        .orElse(Codec.STRING.flatXmap(
                                text -> DataResult.error(() -> "Unknown attachment " + id),
                                value -> DataResult.error(() -> "Unknown attachment " + id))));
        return byId.xmap(map -> {
            Map<Attachment<?>, Object> values = new LinkedHashMap<>();
            // Ids are resolved through the global lookup, but the dispatch above has already
            // limited them to this registry's persistent attachments.
            map.forEach((id, value) -> values.put(AttachmentRegistry.find(id), value));
            return values.isEmpty() ? EMPTY : new AttachmentBundle(values);
        }, bundle -> {
            Map<ResourceLocation, Object> map = new LinkedHashMap<>();
            bundle.values.forEach((attachment, value) -> {
                // Non-persistent values are left out of the saved form, so they do not survive a
                // save and reload of the stack.
                if (attachment.isPersistent()) map.put(attachment.id(), value);
            });
            return map;
        });
    }

    /** Sends the values of {@code registry} that have a stream codec, by id. */
    public static StreamCodec<RegistryFriendlyByteBuf, AttachmentBundle> streamCodec(AttachmentRegistry registry) {
        return StreamCodec.of((buffer, bundle) -> {
            Map<Attachment<?>, Object> sent = new LinkedHashMap<>();
            bundle.values.forEach((attachment, value) -> {
                if (attachment.streamCodec() != null) sent.put(attachment, value);
            });
            // The count covers only the filtered values and comes first, so the reader knows how
            // many id and value pairs follow.
            buffer.writeVarInt(sent.size());
            sent.forEach((attachment, value) -> {
                buffer.writeResourceLocation(attachment.id());
                encode(buffer, attachment, value);
            });
        }, buffer -> {
            int size = buffer.readVarInt();
            Map<Attachment<?>, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                ResourceLocation id = buffer.readResourceLocation();
                Attachment<?> attachment = AttachmentRegistry.find(id);
                // A received id must name an attachment of this same registry that has a stream
                // codec. Otherwise the length of the following value is unknown, so decoding stops
                // with an exception instead of misreading the rest of the buffer.
                if (attachment == null || attachment.registry() != registry || attachment.streamCodec() == null) {
                    throw new IllegalStateException("Unknown synced attachment " + id);
                }
                values.put(attachment, attachment.streamCodec().decode(buffer));
            }
            return values.isEmpty() ? EMPTY : new AttachmentBundle(values);
        });
    }

    @SuppressWarnings("unchecked")
    static <T> void encode(RegistryFriendlyByteBuf buffer, Attachment<T> attachment, Object value) {
        // Casts the untyped value to the attachment's type so its stream codec can write it;
        // AttachmentSyncPayload uses it too.
        attachment.streamCodec().encode(buffer, (T) value);
    }
}
