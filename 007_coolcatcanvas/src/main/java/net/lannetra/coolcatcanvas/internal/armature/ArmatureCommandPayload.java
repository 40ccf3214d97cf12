/*
 * Carries one armature command and serializes it with write and read, which must stay mirror
 * images. The stream holds a target tag, then either a block position or a var-int entity id, then
 * a hand flag for held targets only, then an action tag followed by only that action's fields.
 * Fields that are not written come back as fixed defaults.
 */
package net.lannetra.coolcatcanvas.internal.armature;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;

/**
 * One animation command from the server to the client: play a motion on a layer, stop a layer, or set
 * a variable, aimed at an entity, a block entity or a held item.
 * <p>
 * Only the fields the action needs are written; the rest are read back as defaults.
 */
public record ArmatureCommandPayload(Target target, int entityId, BlockPos pos, boolean offhand, Action action, String layer, @Nullable Motion motion, float fade, String variable, double value) implements CustomPacketPayload {

    public enum Target {
        ENTITY,
        BLOCK,
        HELD
    }

    public enum Action {
        PLAY,
        STOP,
        VARIABLE
    }

    public static final Type<ArmatureCommandPayload> TYPE = new Type<>(CoolCatCanvas.rl("armature_command"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArmatureCommandPayload> STREAM_CODEC = StreamCodec.of(ArmatureCommandPayload::write, ArmatureCommandPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, ArmatureCommandPayload packet) {
        buf.writeEnum(packet.target);
        // Held targets also take the entity id branch, where the id names the holder; the hand
        // flag follows it below.
        if (packet.target == Target.BLOCK) buf.writeBlockPos(packet.pos);
        else buf.writeVarInt(packet.entityId);
        if (packet.target == Target.HELD) buf.writeBoolean(packet.offhand);
        buf.writeEnum(packet.action);
        // PLAY writes the layer and the motion, STOP writes the layer and the fade, and VARIABLE
        // writes the name and the value; no other field reaches the client.
        switch (packet.action) {
            case PLAY -> {
                buf.writeUtf(packet.layer);
                Motion.STREAM_CODEC.encode(buf, packet.motion);
            }
            case STOP -> {
                buf.writeUtf(packet.layer);
                buf.writeFloat(packet.fade);
            }
            case VARIABLE -> {
                buf.writeUtf(packet.variable);
                buf.writeDouble(packet.value);
            }
        }
    }

    private static ArmatureCommandPayload read(RegistryFriendlyByteBuf buf) {
        Target target = buf.readEnum(Target.class);
        // Only one of pos and entityId consumes bytes, so these two reads cannot get out of step;
        // the one not read takes BlockPos.ZERO or 0.
        BlockPos pos = target == Target.BLOCK ? buf.readBlockPos() : BlockPos.ZERO;
        int entityId = target == Target.BLOCK ? 0 : buf.readVarInt();
        // The && short-circuits, so the flag is read only for held targets, which are the only
        // ones write gives it to.
        boolean offhand = target == Target.HELD && buf.readBoolean();
        Action action = buf.readEnum(Action.class);
        return switch (action) {
            case PLAY -> new ArmatureCommandPayload(target, entityId, pos, offhand, action, buf.readUtf(), Motion.STREAM_CODEC.decode(buf), 0f, "", 0);
            // For example, a STOP packet read back has a null motion, an empty variable and a
            // value of 0, whatever the sender's record held.
            case STOP -> new ArmatureCommandPayload(target, entityId, pos, offhand, action, buf.readUtf(), null, buf.readFloat(), "", 0);
            case VARIABLE -> new ArmatureCommandPayload(target, entityId, pos, offhand, action, "", null, 0f, buf.readUtf(), buf.readDouble());
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
