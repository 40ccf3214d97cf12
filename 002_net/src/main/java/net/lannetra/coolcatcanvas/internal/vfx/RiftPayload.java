/*
 * Network payload that opens or closes a rift identified by a UUID. Every packet starts with the
 * open flag and the UUID. Only open packets then carry the spec id, the position as three doubles
 * and openTicks as a varint. read branches on the same flag to know which fields follow.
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

    public static final Type<RiftPayload> TYPE = new Type<>(CoolCatCanvas.rl("rift"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RiftPayload> STREAM_CODEC = StreamCodec.of((buf, pkt) -> write(buf, pkt), RiftPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, RiftPayload pkt) {
        buf.writeBoolean(pkt.open);
        UUIDUtil.STREAM_CODEC.encode(buf, pkt.id);
        if (pkt.open) {
            // openTicks is sent plus one and read back minus one. For example, -1 goes out as 0
            // and returns as -1, and 20 goes out as 21 and returns as 20.
            ResourceLocation.STREAM_CODEC.encode(buf, pkt.spec); buf.writeDouble(pkt.position.x); buf.writeDouble(pkt.position.y); buf.writeDouble(pkt.position.z); buf.writeVarInt(pkt.openTicks + 1);
        }
    }

    private static RiftPayload read(RegistryFriendlyByteBuf buf) {
        boolean open = buf.readBoolean(); UUID id = UUIDUtil.STREAM_CODEC.decode(buf);
        // Close packets send no spec, position or ticks, so they decode with spec rl("rift"),
        // Vec3.ZERO and openTicks -1, whatever values were set when writing.
        if (!open) return new RiftPayload(false, id, CoolCatCanvas.rl("rift"), Vec3.ZERO, -1);
        // Left-to-right argument evaluation keeps the spec, x, y, z and ticks reads in the order
        // write used.
        return new RiftPayload(true, id, ResourceLocation.STREAM_CODEC.decode(buf), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readVarInt() - 1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
