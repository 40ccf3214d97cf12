/*
 * Clientbound packet that plays a visual effect by id with position, target, color and scale. The
 * position is sent as full doubles, the target as a float offset from it, the color as three bytes
 * and the scale as a float. read rebuilds the VfxParams from the fields in the same order.
 */
package net.lannetra.coolcatcanvas.internal.vfx;

import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record VfxPayload(ResourceLocation effect, VfxParams params) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VfxPayload> TYPE
        = new CustomPacketPayload.Type<>(CoolCatCanvas.rl("vfx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VfxPayload> STREAM_CODEC
        = StreamCodec.of(VfxPayload::write, VfxPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, VfxPayload payload) {
        ResourceLocation.STREAM_CODEC.encode(buffer, payload.effect());
        VfxParams params = payload.params();
        buffer.writeDouble(params.position().x);
        buffer.writeDouble(params.position().y);
        buffer.writeDouble(params.position().z);
        // Target is sent as a float offset from the position
        buffer.writeFloat((float) (params.target().x - params.position().x));
        buffer.writeFloat((float) (params.target().y - params.position().y));
        buffer.writeFloat((float) (params.target().z - params.position().z));
        // Only the low 24 bits are kept, so the top byte is dropped; for example 0x80FF8800 is
        // sent as 0xFF8800.
        buffer.writeMedium(params.color() & 0x00FFFFFF);
        buffer.writeFloat(params.scale());
    }

    private static VfxPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation effect = ResourceLocation.STREAM_CODEC.decode(buffer);
        Vec3 position = new Vec3(
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble()
        );
        // Adding the offsets back gives the target: position (100, 64, 100) with target (103, 65,
        // 98) is sent as (3, 1, -2) and restored exactly, while offsets that do not fit a float
        // lose precision.
        Vec3 target = position.add(
            buffer.readFloat(),
            buffer.readFloat(),
            buffer.readFloat()
        );
        // Read as unsigned, so the color arrives in the range 0 to 0xFFFFFF with the top byte
        // zero.
        int color = buffer.readUnsignedMedium();
        float scale = buffer.readFloat();
        return new VfxPayload(effect, new VfxParams(position, target, color, scale));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
