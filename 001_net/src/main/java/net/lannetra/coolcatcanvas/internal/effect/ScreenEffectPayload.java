/*
 * Carries a server request to start or stop a post effect on the player's client;
 * ScreenEffectNetwork registers STREAM_CODEC under TYPE and passes each decoded payload to
 * ScreenEffectsClient.handle. On the wire it is the shader id, then the stop flag, then the scope
 * only when starting, and write and read must keep that field order in step.
 */
package net.lannetra.coolcatcanvas.internal.effect;

import net.lannetra.coolcatcanvas.api.client.effect.ScreenEffectScope;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Starts a screen effect on the client, or stops it when {@code stop} is set (the scope is then ignored).
 */
public record ScreenEffectPayload(ResourceLocation shader, ScreenEffectScope scope, boolean stop) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ScreenEffectPayload> TYPE = new CustomPacketPayload.Type<>(CoolCatCanvas.rl("screen_effect"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenEffectPayload> STREAM_CODEC = StreamCodec.of(ScreenEffectPayload::write, ScreenEffectPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, ScreenEffectPayload payload) {
        ResourceLocation.STREAM_CODEC.encode(buffer, payload.shader());
        buffer.writeBoolean(payload.stop());
        // The scope goes out only when starting, so a stop message is just the id and the flag.
        if (!payload.stop()) buffer.writeEnum(payload.scope());
    }

    private static ScreenEffectPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation shader = ResourceLocation.STREAM_CODEC.decode(buffer);
        // A stop message carries no scope, so SCREEN fills the field here only to build the
        // record; the scope of a stop is ignored.
        if (buffer.readBoolean()) return new ScreenEffectPayload(shader, ScreenEffectScope.SCREEN, true);
        return new ScreenEffectPayload(shader, buffer.readEnum(ScreenEffectScope.class), false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
