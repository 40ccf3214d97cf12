/*
 * Network payload that either sets a sound filter's gain, high-frequency gain, distortion and
 * reverb for an id, or clears it, with a fade length in ticks. The codec is written by hand. It
 * sends the id, then the clear flag, then the four floats only when clear is false, and then
 * fadeTicks as a varint. read must consume fields in exactly this order.
 */
package net.lannetra.coolcatcanvas.internal.sound;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SoundFilterPayload(ResourceLocation id, boolean clear, float gain, float gainHF, float distortion, float reverb, int fadeTicks) implements CustomPacketPayload {

    public static final Type<SoundFilterPayload> TYPE = new Type<>(CoolCatCanvas.rl("sound_filter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SoundFilterPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> write(buf, pkt),
            SoundFilterPayload::read
    );

    private static void write(RegistryFriendlyByteBuf buf, SoundFilterPayload pkt) {
        ResourceLocation.STREAM_CODEC.encode(buf, pkt.id);
        buf.writeBoolean(pkt.clear);
        // Skipping the floats on clear keeps clear packets short, and read must check the same
        // flag before reading them.
        if (!pkt.clear) {
            buf.writeFloat(pkt.gain);
            buf.writeFloat(pkt.gainHF);
            buf.writeFloat(pkt.distortion);
            buf.writeFloat(pkt.reverb);
        }
        // fadeTicks is written in both branches and always last.
        buf.writeVarInt(pkt.fadeTicks);
    }

    private static SoundFilterPayload read(RegistryFriendlyByteBuf buf) {
        ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buf);
        boolean clear = buf.readBoolean();
        // Clear packets carry no filter values, so read fills in gain 1, gainHF 1, distortion 0
        // and reverb 0. Whatever values were set when writing are lost, for example gain 0.5 on a
        // clear packet decodes as 1.
        if (clear) return new SoundFilterPayload(id, true, 1F, 1F, 0F, 0F, buf.readVarInt());
        // Java evaluates arguments left to right, so the four floats are read in the order write
        // sent them.
        return new SoundFilterPayload(id, false, buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
