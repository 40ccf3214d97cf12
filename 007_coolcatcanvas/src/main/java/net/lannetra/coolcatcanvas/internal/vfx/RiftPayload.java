/*
 * Clientbound packet that opens or closes a rift identified by a UUID. An open packet adds the
 * spec id, the position as three doubles and the open duration. A close packet carries only the
 * flag and UUID, and read fills the other fields with fixed placeholders.
 */
package net.lannetra.coolcatcanvas.internal.vfx;

import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record RiftPayload(boolean open, UUID id, ResourceLocation spec, Vec3 position, int openTicks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RiftPayload> TYPE = new CustomPacketPayload.Type<>(CoolCatCanvas.rl("rift"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RiftPayload> STREAM_CODEC = StreamCodec.of(RiftPayload::write, RiftPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, RiftPayload payload) {
        // The flag goes first because read needs it to decide whether anything follows the UUID.
        buffer.writeBoolean(payload.open());
        UUIDUtil.STREAM_CODEC.encode(buffer, payload.id());
        if (payload.open()) {
            ResourceLocation.STREAM_CODEC.encode(buffer, payload.spec());
            buffer.writeDouble(payload.position().x);
            buffer.writeDouble(payload.position().y);
            buffer.writeDouble(payload.position().z);
            // Shifted by one so that -1 is sent as a non-negative varint
            buffer.writeVarInt(payload.openTicks() + 1);
        }
    }

    private static RiftPayload read(RegistryFriendlyByteBuf buffer) {
        boolean open = buffer.readBoolean();
        UUID id = UUIDUtil.STREAM_CODEC.decode(buffer);
        // A close packet carries no spec, position or ticks, so the mod's own rift id, Vec3.ZERO
        // and -1 are used as placeholders.
        if (!open) return new RiftPayload(false, id, CoolCatCanvas.rl("rift"), Vec3.ZERO, -1);
        return new RiftPayload(true, id,
            ResourceLocation.STREAM_CODEC.decode(buffer),
            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
            buffer.readVarInt() - 1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
