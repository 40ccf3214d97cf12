/*
 * Network payload that sends a VFX effect id together with its VfxParams. The position goes out as
 * three doubles. The target goes out as three float offsets from the position, the color as a
 * 3-byte medium and the scale as a float. read rebuilds a new VfxParams from these fields in the
 * same order.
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

    public static final Type<VfxPayload> TYPE = new Type<>(CoolCatCanvas.rl("vfx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VfxPayload> STREAM_CODEC = StreamCodec.of((buf, pkt) -> write(buf, pkt), VfxPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, VfxPayload pkt) {
        ResourceLocation.STREAM_CODEC.encode(buf, pkt.effect);
        VfxParams p = pkt.params;
        buf.writeDouble(p.position().x);
        buf.writeDouble(p.position().y);
        buf.writeDouble(p.position().z);
        // Narrowing the offset to float loses precision. For example, position x 1000.0 and target
        // x 1000.1 send 0.1f, so x reads back as about 1000.1000000015 rather than exactly 1000.1.
        buf.writeFloat((float) (p.target().x - p.position().x)); // target is sent as a float offset from position
        buf.writeFloat((float) (p.target().y - p.position().y));
        buf.writeFloat((float) (p.target().z - p.position().z));
        // writeMedium writes only the low 24 bits. The mask drops the top byte, so 0x80FF8800 is
        // sent as 0xFF8800, and the decoded color always has a zero top byte.
        buf.writeMedium(p.color() & 0xFFFFFF);
        buf.writeFloat(p.scale());
    }

    private static VfxPayload read(RegistryFriendlyByteBuf buf) {
        ResourceLocation effect = ResourceLocation.STREAM_CODEC.decode(buf);
        Vec3 pos = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // The float offsets widen to double and are added to the decoded position, which restores
        // the target as an absolute point.
        Vec3 target = pos.add(buf.readFloat(), buf.readFloat(), buf.readFloat());
        // readUnsignedMedium returns a value from 0 to 0xFFFFFF, which matches the masked value
        // written above.
        int color = buf.readUnsignedMedium();
        float scale = buf.readFloat();
        return new VfxPayload(effect, new VfxParams(pos, target, color, scale));
    }

    @Override public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
