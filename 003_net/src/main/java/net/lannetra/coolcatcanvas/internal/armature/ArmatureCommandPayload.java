/*
 * Encodes and decodes an armature command sent to clients. The command names its owner (an entity
 * id, a block position, or the item held in an entity's main or off hand) and one of three actions
 * with that action's arguments. Only the fields that matter for the target and the action go on
 * the wire. read consumes them in the same order that write produced them and fills the other
 * fields with fixed placeholders, so the two methods must change together.
 */
package net.lannetra.coolcatcanvas.internal.armature;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

public record ArmatureCommandPayload(ArmatureCommandPayload.Target target, int entityId, BlockPos pos, boolean offhand,
                                     ArmatureCommandPayload.Action action, String layer, @Nullable Motion motion,
                                     float fade, String variable, double value) implements CustomPacketPayload {
    public static final Type<ArmatureCommandPayload> TYPE =
        new Type<>(CoolCatCanvas.rl("armature_command"));

    public static final StreamCodec<FriendlyByteBuf, ArmatureCommandPayload> STREAM_CODEC =
        StreamCodec.of(ArmatureCommandPayload::write, ArmatureCommandPayload::read);

    private static void write(final FriendlyByteBuf buffer, final ArmatureCommandPayload payload) {
        // The target is written first because read uses it to decide whether a block position or
        // an entity id follows.
        buffer.m_130068_(payload.target);
        if (payload.target == Target.BLOCK) {
            buffer.m_130064_(payload.pos);
        } else {
            buffer.m_130130_(payload.entityId);
        }
        // Only HELD writes the hand flag, after the entity id; read yields false for every other
        // target.
        if (payload.target == Target.HELD) {
            buffer.writeBoolean(payload.offhand);
        }
        buffer.m_130068_(payload.action);
        // Each action writes only its own argument group, in the order that read expects.
        switch (payload.action) {
            case PLAY -> {
                buffer.m_130070_(payload.layer);
                Motion.STREAM_CODEC.encode(buffer, payload.motion);
            }
            case STOP -> {
                buffer.m_130070_(payload.layer);
                buffer.writeFloat(payload.fade);
            }
            case VARIABLE -> {
                buffer.m_130070_(payload.variable);
                buffer.writeDouble(payload.value);
            }
        }
    }

    private static ArmatureCommandPayload read(final FriendlyByteBuf buffer) {
        final Target target = buffer.m_130066_(Target.class);
        // BLOCK reads a position and leaves the entity id at 0; ENTITY and HELD read the id and
        // keep the constant position placeholder.
        final BlockPos pos = target == Target.BLOCK ? buffer.m_130135_() : BlockPos.f_121853_;
        final int entityId = target == Target.BLOCK ? 0 : buffer.m_130242_();
        // The short-circuiting && reads the flag only for HELD, which mirrors write.
        final boolean offhand = target == Target.HELD && buffer.readBoolean();
        final Action action = buffer.m_130066_(Action.class);
        // Fields the action does not use get placeholders; for example, a decoded STOP has motion
        // null, variable "" and value 0.
        return switch (action) {
            // Java evaluates arguments left to right, so the layer is read before the motion,
            // matching write.
            case PLAY -> new ArmatureCommandPayload(target, entityId, pos, offhand, Action.PLAY,
                buffer.m_130277_(), Motion.STREAM_CODEC.decode(buffer), 0, "", 0);
            case STOP -> new ArmatureCommandPayload(target, entityId, pos, offhand, Action.STOP,
                buffer.m_130277_(), null, buffer.readFloat(), "", 0);
            case VARIABLE -> new ArmatureCommandPayload(target, entityId, pos, offhand, Action.VARIABLE,
                "", null, 0, buffer.m_130277_(), buffer.readDouble());
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Target {ENTITY, BLOCK, HELD}

    public enum Action {PLAY, STOP, VARIABLE}
}
