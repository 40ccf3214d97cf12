/*
 * Clientbound packet that sets or clears a named sound filter, carrying gain, high-frequency gain,
 * distortion, reverb and a fade length in ticks. The writer sends the four filter floats only when
 * clear is false. The reader branches on the same boolean, so both methods must keep the same
 * field order.
 */
package net.lannetra.coolcatcanvas.internal.sound;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SoundFilterPayload(ResourceLocation id, boolean clear,
    float gain, float gainHF, float distortion, float reverb, int fadeTicks
) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<SoundFilterPayload> TYPE = new CustomPacketPayload.Type<>(CoolCatCanvas.rl("sound_filter"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SoundFilterPayload> STREAM_CODEC = StreamCodec.of(SoundFilterPayload::write, SoundFilterPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, SoundFilterPayload payload) {
        ResourceLocation.STREAM_CODEC.encode(buffer, payload.id());
        buffer.writeBoolean(payload.clear());
        // Filter values are only sent when the filter is not being cleared
        if (!payload.clear()) {
            buffer.writeFloat(payload.gain());
            buffer.writeFloat(payload.gainHF());
            buffer.writeFloat(payload.distortion());
            buffer.writeFloat(payload.reverb());
        }
        // fadeTicks is written last in both cases, so read takes it either right after the flag or
        // after the four floats.
        buffer.writeVarInt(payload.fadeTicks());
    }

    private static SoundFilterPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buffer);
        // A clear packet carries no floats, so neutral values are filled in: a payload sent with
        // clear true and gain 0.5 arrives with gain 1, gainHF 1, distortion 0 and reverb 0.
        if (buffer.readBoolean()) return new SoundFilterPayload(id, true, 1f, 1f, 0f, 0f, buffer.readVarInt());
        return new SoundFilterPayload(id, false,
            buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
