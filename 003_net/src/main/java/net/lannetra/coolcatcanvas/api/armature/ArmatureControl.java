package net.lannetra.coolcatcanvas.api.armature;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.armature.ArmatureCommandPayload;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureClientPackets;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.internal.mixin.ChunkMapAccessor;
import net.lannetra.coolcatcore.internal.mixin.TrackedEntityAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The single entry point for driving armature animations from gameplay code.
 *
 * <p>Each call names a <em>target</em> — an entity, a block entity, or the stack
 * an entity is holding — a <em>layer</em> (the channel the motion plays on; the
 * default base layer is {@link #BASE_LAYER}) and a {@link Motion}.
 * Server-side calls are sent to the players who can see the target; client-side
 * calls are handled locally and send nothing.
 */
public final class ArmatureControl {
    /** The channel a {@link Motion} without an explicit layer plays on. */
    public static final String BASE_LAYER = "base";

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private ArmatureControl() {}

    // ---- entities (local player and other entities alike) ----------------

    /** Plays on the entity's <em>base</em> layer. */
    public static void play(final Entity entity, final Motion motion) {
        play(entity, BASE_LAYER, motion);
    }

    /** Plays on {@code layer} instead of the base layer. */
    public static void play(final Entity entity, final String layer, final Motion motion) {
        // Entity commands always carry false for the off-hand flag. Only held-item commands set
        // it.
        send(entity, entityCommand(entity, ArmatureCommandPayload.Action.PLAY, layer, motion, 0f, "", 0));
    }

    /** Stops {@code layer} fading out over {@link Motion#DEFAULT_FADE}. */
    public static void stop(final Entity entity, final String layer) {
        stop(entity, layer, Motion.DEFAULT_FADE);
    }

    /** Stops {@code layer} fading out over {@code fadeSeconds}. */
    public static void stop(final Entity entity, final String layer, final float fadeSeconds) {
        // STOP carries no motion. The fade seconds are passed on as given, with no clamping here.
        send(entity, entityCommand(entity, ArmatureCommandPayload.Action.STOP, layer, null, fadeSeconds, "", 0));
    }

    /**
     * Sets a runtime variable on the entity's rig. Relayed to players who can see
     * the entity, exactly like {@link #play} or {@link #stop}.
     */
    public static void setVariable(final Entity entity, final String variable, final double value) {
        // VARIABLE carries an empty layer and no motion. Only the variable name and value are
        // filled in.
        send(entity, entityCommand(entity, ArmatureCommandPayload.Action.VARIABLE, "", null, 0f, variable, value));
    }

    // ---- block entities ---------------------------------------------------

    /** Plays on the base layer, to every player watching the block's chunk. */
    public static void play(final Level level, final BlockPos pos, final Motion motion) {
        play(level, pos, BASE_LAYER, motion);
    }

    public static void play(final Level level, final BlockPos pos, final String layer, final Motion motion) {
        send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.PLAY, layer, motion, 0f, "", 0));
    }

    public static void play(final BlockEntity blockEntity, final String layer, final Motion motion) {
        // With no level the call does nothing: nothing is handled locally and nothing is sent.
        if (blockEntity.m_58904_() != null) {
            play(blockEntity.m_58904_(), blockEntity.m_58899_(), layer, motion);
        }
    }

    public static void stop(final Level level, final BlockPos pos, final String layer, final float fadeSeconds) {
        send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.STOP, layer, null, fadeSeconds, "", 0));
    }

    /** Sets a variable on a block entity — see {@link #setVariable(Entity, String, double)}. */
    public static void setVariable(final Level level, final BlockPos pos, final String variable, final double value) {
        send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.VARIABLE, "", null, 0f, variable, value));
    }

    // ---- held items -------------------------------------------------------

    /** Plays on whatever the named hand holds. */
    public static void playHeld(final LivingEntity holder, final InteractionHand hand, final String layer, final Motion motion) {
        // The hand flag is true only for OFF_HAND, so a main-hand call sends false.
        send(holder, new ArmatureCommandPayload(ArmatureCommandPayload.Target.HELD, holder.m_19879_(),
                BlockPos.f_121853_, hand == InteractionHand.OFF_HAND, ArmatureCommandPayload.Action.PLAY,
                layer, motion, 0f, "", 0));
    }

    /** Sets a variable on whatever is held — see {@link #setVariable(Entity, String, double)}. */
    public static void setHeldVariable(final LivingEntity holder, final InteractionHand hand, final String variable, final double value) {
        send(holder, new ArmatureCommandPayload(ArmatureCommandPayload.Target.HELD, holder.m_19879_(),
                BlockPos.f_121853_, hand == InteractionHand.OFF_HAND, ArmatureCommandPayload.Action.VARIABLE,
                "", null, 0f, variable, value));
    }

    // ---- dispatch ---------------------------------------------------------

    private static ArmatureCommandPayload entityCommand(final Entity entity, final ArmatureCommandPayload.Action action,
                                                        final String layer, final Motion motion,
                                                        final float fadeSeconds, final String variable, final double variableValue) {
        return new ArmatureCommandPayload(ArmatureCommandPayload.Target.ENTITY, entity.m_19879_(), BlockPos.f_121853_,
                false, action, layer, motion, fadeSeconds, variable, variableValue);
    }

    private static ArmatureCommandPayload blockCommand(final BlockPos pos, final ArmatureCommandPayload.Action action,
                                                       final String layer, final Motion motion,
                                                       final float fadeSeconds, final String variable, final double variableValue) {
        return new ArmatureCommandPayload(ArmatureCommandPayload.Target.BLOCK, 0, pos.m_7949_(),
                false, action, layer, motion, fadeSeconds, variable, variableValue);
    }

    // ---- routing ----------------------------------------------------------

    private static void send(final Entity entity, final ArmatureCommandPayload payload) {
        // When this first check holds, the command is handled in this process and nothing goes
        // over the network.
        if (entity.m_9236_().m_5776_()) {
            ClientSide.run(payload);
            return;
        }
        // A level that passes neither check gets nothing: no local handling and no packet.
        if (entity.m_9236_() instanceof ServerLevel level) {
            // The tracked-entity entry's seen-by set lists the players who see the entity.
            final List<ServerPlayer> trackers = new ArrayList<>();
            // Looks up the tracked-entity entry by entity id. With no entry the list stays empty,
            // so only a player target still receives its own command.
            final Object tracked = ((ChunkMapAccessor) level.m_7726_().f_8325_)
                    .coolcatlib$getEntityMap().get(entity.m_19879_());
            if (tracked != null) {
                for (final ServerPlayerConnection connection : ((TrackedEntityAccessor) tracked).coolcatlib$getSeenBy()) {
                    trackers.add(connection.m_142253_());
                }
            }
            // A player is not among its own trackers, so add it explicitly.
            if (entity instanceof ServerPlayer self && !trackers.contains(self)) {
                // The contains check keeps a player from getting the same command twice.
                trackers.add(self);
            }
            sendTo(trackers, payload);
            return;
        }
    }

    private static void send(final Level level, final BlockPos pos, final ArmatureCommandPayload payload) {
        if (level.m_5776_()) {
            ClientSide.run(payload);
            return;
        }
        if (level instanceof ServerLevel server) {
            // Recipients are the players the chunk map returns for the chunk containing pos. The
            // block entity itself is never consulted.
            sendTo(server.m_7726_().f_8325_.m_183262_(new ChunkPos(pos), false), payload);
        }
    }

    private static void sendTo(final List<ServerPlayer> players, final ArmatureCommandPayload payload) {
        for (final ServerPlayer player : players) {
            // Players whose connection cannot take this payload type are skipped silently, with no
            // error and no retry.
            if (Network.canPlayerReceive(player, ArmatureCommandPayload.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
    }

    /** Hands the payload to the client-side handler. */
    private static final class ClientSide {
        static void run(final ArmatureCommandPayload payload) {
            ArmatureClientPackets.handle(payload);
        }
    }
}
