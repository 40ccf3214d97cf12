/*
 * Server-to-client cutscene command with a hand-written stream encoding. The first value is a
 * presence flag for the id. When it is false nothing else is written and the reader returns
 * stop(), so any payload without an id arrives as a stop whatever its other fields held. Otherwise
 * the id follows, then an optional cutscene written with the registry-aware codec, then an
 * optional origin together with its yaw.
 */
package net.lannetra.coolcatcanvas.internal.cutscene;

import java.util.Optional;

import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Plays a cutscene library entry or carries an inline cutscene, optionally anchored to a world
 *  point with a yaw; empty stops playback. */
public record CutscenePayload(
        Optional<ResourceLocation> id,
        Optional<Cutscene> cutscene,
        Optional<Vec3> origin,
        float yaw) implements CustomPacketPayload {
    public static final Type<CutscenePayload> TYPE = new Type<>(CoolCatCanvas.rl("cutscene"));

    /**
     * Adapts Cutscene.CODEC using the registry access carried by RegistryFriendlyByteBuf, which is
     * why the payload codec is typed on that buffer.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Cutscene> CUTSCENE =
            ByteBufCodecs.fromCodecWithRegistries(Cutscene.CODEC);

    public static final StreamCodec<RegistryFriendlyByteBuf, CutscenePayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> write(buf, value),
            buf -> read(buf));

    /**
     * All fields empty and yaw zero. read returns this for every payload whose id flag is false.
     */
    public static CutscenePayload stop() {
        return new CutscenePayload(Optional.empty(), Optional.empty(), Optional.empty(), 0.0F);
    }

    private static void write(RegistryFriendlyByteBuf buf, CutscenePayload payload) {
        buf.writeBoolean(payload.id.isPresent());
        if (payload.id.isEmpty()) return;
        ResourceLocation.STREAM_CODEC.encode(buf, payload.id.get());
        buf.writeBoolean(payload.cutscene.isPresent());
        if (payload.cutscene.isPresent()) CUTSCENE.encode(buf, payload.cutscene.get());
        buf.writeBoolean(payload.origin.isPresent());
        // yaw is written only together with an origin. read restores 0 when the origin flag is
        // false, so a yaw set without an origin is lost in transit.
        if (payload.origin.isPresent()) {
            Vec3.STREAM_CODEC.encode(buf, payload.origin.get());
            buf.writeFloat(payload.yaw);
        }
    }

    /**
     * Reads the flags and values in exactly the order write produced them, so any change to one
     * method must be mirrored in the other.
     */
    private static CutscenePayload read(RegistryFriendlyByteBuf buf) {
        if (!buf.readBoolean()) return stop();
        ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buf);
        Optional<Cutscene> cutscene =
                buf.readBoolean() ? Optional.of(CUTSCENE.decode(buf)) : Optional.empty();
        boolean hasOrigin = buf.readBoolean();
        Optional<Vec3> origin = hasOrigin ? Optional.of(Vec3.STREAM_CODEC.decode(buf)) : Optional.empty();
        float yaw = hasOrigin ? buf.readFloat() : 0.0F;
        return new CutscenePayload(Optional.of(id), cutscene, origin, yaw);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
