/*
 * Sends a screen-shake request to clients: an origin point, a radius, a degrees value and a
 * duration in ticks, packed by a codec registered under the "shake" name.
 */
package net.lannetra.coolcatcanvas.internal.vfx;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record ShakePayload(Vec3 origin, float radius, float degrees, int ticks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ShakePayload> TYPE = new CustomPacketPayload.Type<>(CoolCatCanvas.rl("shake"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShakePayload> STREAM_CODEC = StreamCodec.of(ShakePayload::write, ShakePayload::read);

    private static void write(RegistryFriendlyByteBuf buf, ShakePayload payload) {
        buf.writeDouble(payload.origin.x);
        buf.writeDouble(payload.origin.y);
        buf.writeDouble(payload.origin.z);
        buf.writeFloat(payload.radius);
        buf.writeFloat(payload.degrees);
        buf.writeVarInt(payload.ticks);
    }

    private static ShakePayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the three doubles, the two floats and the var
        // int are read in exactly the order write wrote them. Reordering either method breaks the
        // other.
        return new ShakePayload(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(), buf.readFloat(), buf.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
