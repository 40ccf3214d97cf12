/*
 * Carries a single attachment value, or its removal, from the server to a client, and names the
 * owning object by kind plus an entity id or block position. write puts the kind, the kind's key,
 * the attachment id, a presence flag and the encoded value in that order, and read takes them back
 * in the same order. Target.of builds the target from an owner on the server, and clientStore
 * finds the matching store in the client's level.
 */
package net.lannetra.coolcatcore.internal.attachment;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentRegistry;
import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * One attachment value of one object, sent to a client; a {@code null} value was reset.
 */
public record AttachmentSyncPayload(Target target, Attachment<?> attachment, @Nullable Object value) implements CustomPacketPayload {
    /**
     * Network routes these messages by this id, and senders first check that the player's client
     * can receive it.
     */
    public static final CustomPacketPayload.Type<AttachmentSyncPayload> TYPE = new CustomPacketPayload.Type<>(CoolCatCore.rl("attachment_sync"));
    /**
     * The write and read methods must mirror each other field by field, or every later value in
     * the buffer is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AttachmentSyncPayload> STREAM_CODEC = StreamCodec.of(AttachmentSyncPayload::write, AttachmentSyncPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, AttachmentSyncPayload payload) {
        buffer.writeEnum(payload.target.kind());
        // Server and level targets carry nothing beyond the kind. A level target does not say
        // which level, so the client applies it to whatever level it currently has.
        switch (payload.target.kind()) {
            case ENTITY -> buffer.writeVarInt(payload.target.entityId());
            case BLOCK_ENTITY -> buffer.writeBlockPos(payload.target.pos());
            default -> {
            }
        }
        buffer.writeResourceLocation(payload.attachment.id());
        // The presence flag goes before the value, so a reset, sent as null, needs no codec at
        // all.
        buffer.writeBoolean(payload.value != null);
        if (payload.value != null) {
            AttachmentBundle.encode(buffer, payload.attachment, payload.value);
        }
    }

    private static AttachmentSyncPayload read(RegistryFriendlyByteBuf buffer) {
        Kind kind = buffer.readEnum(Kind.class);
        Target target = switch (kind) {
            case ENTITY -> new Target(kind, buffer.readVarInt(), null);
            // Fields unused by a kind are filled with 0 or null, so every Target has the same
            // shape.
            case BLOCK_ENTITY -> new Target(kind, 0, buffer.readBlockPos());
            default -> new Target(kind, 0, null);
        };
        ResourceLocation id = buffer.readResourceLocation();
        Attachment<?> attachment = AttachmentRegistry.find(id);
        // The client cannot skip the bytes of an unknown value, so an unrecognised id ends
        // decoding with an exception.
        if (attachment == null || attachment.streamCodec() == null) {
            throw new IllegalStateException("Unknown synced attachment " + id);
        }
        Object value = buffer.readBoolean() ? attachment.streamCodec().decode(buffer) : null;
        return new AttachmentSyncPayload(target, attachment, value);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * writeEnum sends the ordinal, so reordering these constants changes what existing clients
     * read.
     */
    public enum Kind {
        SERVER,
        LEVEL,
        ENTITY,
        BLOCK_ENTITY
    }

    /** Which object the value belongs to. */
    public record Target(Kind kind, int entityId, @Nullable BlockPos pos) {

        /** The target naming {@code owner}, or {@code null} for an owner that is not synced. */
        @Nullable
        static Target of(Object owner) {
            if (owner instanceof Entity entity) return new Target(Kind.ENTITY, entity.getId(), null);
            if (owner instanceof BlockEntity blockEntity) return new Target(Kind.BLOCK_ENTITY, 0, blockEntity.getBlockPos());
            if (owner instanceof Level) return new Target(Kind.LEVEL, 0, null);
            if (owner instanceof MinecraftServer) return new Target(Kind.SERVER, 0, null);
            // Owners of any other type give null, and sync sends nothing for them.
            return null;
        }

        /** The client's store of the target in {@code level}, or {@code null} when it is not there. */
        @Nullable
        AttachmentStore clientStore(@Nullable ClientLevel level) {
            if (kind == Kind.SERVER) {
                // Server values go to the client's single global store, which exists even when
                // there is no level.
                return ServerAttachments.clientGlobal();
            }
            if (level == null) {
                return null;
            }
            Object owner = switch (kind) {
                case LEVEL -> level;
                case ENTITY -> level.getEntity(entityId);
                // Block entities are found by position. An entity or block entity not loaded on
                // the client yields null, and the value is dropped.
                default -> level.getBlockEntity(pos);
            };
            // The cast requires the owner to implement AttachmentStoreAccess; the store is created
            // on first use.
            return owner == null ? null : ((AttachmentStoreAccess) owner).coolcatlib$getOrCreateAttachments();
        }
    }
}
