/*
 * Client-to-server notice that a cutscene stopped, carrying its id and the reason. The server acts
 * on it only when the id matches the cutscene it has recorded for that player.
 */
package net.lannetra.coolcatcanvas.internal.cutscene;

import net.lannetra.coolcatcanvas.api.cutscene.CutsceneEndReason;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CutsceneEndedPayload(ResourceLocation id, CutsceneEndReason reason) implements CustomPacketPayload {
    public static final Type<CutsceneEndedPayload> TYPE = new Type<>(CoolCatCanvas.rl("cutscene_ended"));

    /**
     * Writes the id and then the reason, which writeEnum sends as its ordinal. The decoder reads
     * them in the same order, so reordering the enum constants or the fields changes the wire
     * format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CutsceneEndedPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                ResourceLocation.STREAM_CODEC.encode(buf, value.id);
                buf.writeEnum(value.reason);
            },
            buf -> new CutsceneEndedPayload(ResourceLocation.STREAM_CODEC.decode(buf), buf.readEnum(CutsceneEndReason.class)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
