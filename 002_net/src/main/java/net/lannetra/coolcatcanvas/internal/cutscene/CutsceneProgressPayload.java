package net.lannetra.coolcatcanvas.internal.cutscene;

import java.util.Optional;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client-to-server progress beacon: a keyframe completed, or a named marker fired. */
public record CutsceneProgressPayload(Identifier id, int keyframe, Optional<Identifier> marker) implements CustomPacketPayload {
    public static final Type<CutsceneProgressPayload> TYPE = new Type<>(CoolCatCanvas.rl("cutscene_progress"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CutsceneProgressPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                Identifier.STREAM_CODEC.encode(buf, value.id);
                buf.writeVarInt(value.keyframe + 1);
                if (value.keyframe < 0) {
                    Identifier.STREAM_CODEC.encode(buf, value.marker.orElseThrow());
                }
            },
            buf -> {
                Identifier id = Identifier.STREAM_CODEC.decode(buf);
                int keyframe = buf.readVarInt() - 1;
                return new CutsceneProgressPayload(id, keyframe,
                        keyframe < 0 ? Optional.of(Identifier.STREAM_CODEC.decode(buf)) : Optional.empty());
            });

    public static CutsceneProgressPayload keyframe(Identifier id, int index) {
        return new CutsceneProgressPayload(id, index, Optional.empty());
    }

    public static CutsceneProgressPayload marker(Identifier id, Identifier marker) {
        return new CutsceneProgressPayload(id, -1, Optional.of(marker));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
