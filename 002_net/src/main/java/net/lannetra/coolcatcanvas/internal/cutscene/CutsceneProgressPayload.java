/*
 * Client-to-server progress report for the cutscene with the given id. It carries either a
 * completed keyframe index or a fired marker, and is built through keyframe or marker.
 */
package net.lannetra.coolcatcanvas.internal.cutscene;

import java.util.Optional;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-to-server progress beacon: a keyframe completed, or a named marker fired. */
public record CutsceneProgressPayload(ResourceLocation id, int keyframe, Optional<ResourceLocation> marker) implements CustomPacketPayload {
    public static final Type<CutsceneProgressPayload> TYPE = new Type<>(CoolCatCanvas.rl("cutscene_progress"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CutsceneProgressPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                ResourceLocation.STREAM_CODEC.encode(buf, value.id);
                // Shifted by one so the marker case, -1, encodes as 0 and fits in a single varint
                // byte instead of five. Index 3 goes out as 4, and a marker goes out as 0.
                buf.writeVarInt(value.keyframe + 1);
                // Any negative keyframe is encoded as a marker, so a marker must be present here
                // or orElseThrow throws.
                if (value.keyframe < 0) {
                    ResourceLocation.STREAM_CODEC.encode(buf, value.marker.orElseThrow());
                }
            },
            buf -> {
                ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buf);
                // A stored 0 decodes to -1, which means a marker id follows.
                int keyframe = buf.readVarInt() - 1;
                return new CutsceneProgressPayload(id, keyframe,
                        keyframe < 0 ? Optional.of(ResourceLocation.STREAM_CODEC.decode(buf)) : Optional.empty());
            });

    /**
     * index should be zero or more. A negative one would be encoded as a marker and throw, since
     * this factory sets none.
     */
    public static CutsceneProgressPayload keyframe(ResourceLocation id, int index) {
        return new CutsceneProgressPayload(id, index, Optional.empty());
    }

    public static CutsceneProgressPayload marker(ResourceLocation id, ResourceLocation marker) {
        return new CutsceneProgressPayload(id, -1, Optional.of(marker));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
