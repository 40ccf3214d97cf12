/*
 * Carries a server request to enable or disable a skybox already registered on the client,
 * blending over ticks; SkyboxNetwork looks the id up and drops the message when no skybox has that
 * id. On the wire it is the id, the enable flag, then ticks as a VarInt.
 */
package net.lannetra.coolcatcanvas.internal.sky;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Enables or disables a skybox registered on the client, blending over {@code ticks}.
 */
public record SkyboxPayload(ResourceLocation id, boolean enable, int ticks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SkyboxPayload> TYPE = new CustomPacketPayload.Type<>(CoolCatCanvas.rl("skybox"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkyboxPayload> STREAM_CODEC = StreamCodec.of(SkyboxPayload::write, SkyboxPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, SkyboxPayload payload) {
        ResourceLocation.STREAM_CODEC.encode(buffer, payload.id());
        buffer.writeBoolean(payload.enable());
        buffer.writeVarInt(payload.ticks());
    }

    private static SkyboxPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the reads run in the written
        // order: id, flag, then ticks.
        return new SkyboxPayload(ResourceLocation.STREAM_CODEC.decode(buffer), buffer.readBoolean(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
