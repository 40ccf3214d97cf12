package net.lannetra.coolcatcanvas.api.armature;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.armature.ArmatureCommandPayload;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureClientPackets;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.internal.mixin.ChunkMapAccessor;
import net.lannetra.coolcatcore.internal.mixin.TrackedEntityAccessor;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5629;

import org.jetbrains.annotations.Nullable;

/**
 * Cross-platform control surface for the armature system: the single API
 * through which gameplay code, scripts, and control blocks drive animation.
 *
 * <p>Server-side calls send the command to every player tracking the entity
 * (or watching the block's chunk) that can receive it. Client-side calls
 * apply the command locally.</p>
 *
 * <pre>{@code
 * ArmatureControl.play(entity, "base", Motion.loop("idle"));
 * ArmatureControl.play(entity, "actions",
 *         Motion.once("swing").fade(0.1f).restart());
 * ArmatureControl.stop(entity, "actions", 0.2f);
 * }</pre>
 */
public final class ArmatureControl {

    /** Conventional name of a model's base (movement) layer. */
    public static final String BASE_LAYER = "base";

    /**
     * Static entry points only; never instantiated.
     */
    private ArmatureControl() {
    }

    // ---- Entities ------------------------------------------------------

    /** Plays a motion on a model's base layer. */
    public static void play(class_1297 entity, Motion motion) {
        play(entity, BASE_LAYER, motion);
    }

    /** Plays a motion on the named layer. */
    public static void play(class_1297 entity, String layer, Motion motion) {
        send(entity, entityCommand(entity, ArmatureCommandPayload.Action.PLAY,
                layer, motion, 0.0f, "", 0.0d));
    }

    /** Stops a layer with the default fade-out. */
    public static void stop(class_1297 entity, String layer) {
        // Uses the motion default, which is Transition.DEFAULT's 0.2 s.
        stop(entity, layer, Motion.DEFAULT_FADE);
    }

    /** Stops a layer, fading the last pose out over {@code fadeOutSeconds}. */
    public static void stop(class_1297 entity, String layer, float fadeOutSeconds) {
        // STOP sends no motion, and fadeOutSeconds is forwarded unclamped, so a negative value
        // reaches the handler as given.
        send(entity, entityCommand(entity, ArmatureCommandPayload.Action.STOP,
                layer, null, fadeOutSeconds, "", 0.0d));
    }

    /** Sets a value-driven variable on the entity's model. */
    public static void setVariable(class_1297 entity, String variable, double value) {
        // VARIABLE sends an empty layer and no motion; only the variable name and value are set.
        send(entity, entityCommand(entity, ArmatureCommandPayload.Action.VARIABLE,
                "", null, 0.0f, variable, value));
    }

    // ---- Blocks (control blocks, block entities) -------------------------

    /** Plays a motion on a control block's model base layer. */
    public static void play(class_1937 level, class_2338 pos, Motion motion) {
        play(level, pos, BASE_LAYER, motion);
    }

    /** Plays a motion on the named layer of a control block. */
    public static void play(class_1937 level, class_2338 pos, String layer, Motion motion) {
        send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.PLAY,
                layer, motion, 0.0f, "", 0.0d));
    }

    /** Plays a motion on a block entity's model; does nothing without a level. */
    public static void play(class_2586 blockEntity, String layer, Motion motion) {
        // A block entity with no level is skipped silently, so nothing is sent or applied.
        if (blockEntity.method_10997() != null) {
            play(blockEntity.method_10997(), blockEntity.method_11016(), layer, motion);
        }
    }

    /** Stops a layer on a control block's model, fading over {@code fadeOutSeconds}. */
    public static void stop(class_1937 level, class_2338 pos, String layer, float fadeOutSeconds) {
        send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.STOP,
                layer, null, fadeOutSeconds, "", 0.0d));
    }

    /** Sets a value-driven variable on a control block's model. */
    public static void setVariable(class_1937 level, class_2338 pos, String variable, double value) {
        send(level, pos, blockCommand(pos, ArmatureCommandPayload.Action.VARIABLE,
                "", null, 0.0f, variable, value));
    }

    // ---- Held item -------------------------------------------------------

    /** Plays a motion on a hand's armature. */
    public static void playHeld(class_1309 entity, class_1268 hand, String layer, Motion motion) {
        // The flag is true only for class_1268.field_5810; every other hand sends false.
        send(entity, new ArmatureCommandPayload(ArmatureCommandPayload.Target.HELD,
                entity.method_5628(), class_2338.field_10980, hand == class_1268.field_5810,
                ArmatureCommandPayload.Action.PLAY, layer, motion, 0.0f, "", 0.0d));
    }

    /** Sets a variable on a hand's model. */
    public static void setHeldVariable(class_1309 entity, class_1268 hand,
                                       String variable, double value) {
        send(entity, new ArmatureCommandPayload(ArmatureCommandPayload.Target.HELD,
                entity.method_5628(), class_2338.field_10980, hand == class_1268.field_5810,
                ArmatureCommandPayload.Action.VARIABLE, "", null, 0.0f, variable, value));
    }

    // ---- Dispatch --------------------------------------------------------

    private static ArmatureCommandPayload entityCommand(class_1297 entity,
                                                        ArmatureCommandPayload.Action action,
                                                        String layer, @Nullable Motion motion,
                                                        float fadeOut, String variable, double value) {
        return new ArmatureCommandPayload(ArmatureCommandPayload.Target.ENTITY,
                entity.method_5628(), class_2338.field_10980, false,
                action, layer, motion, fadeOut, variable, value);
    }

    /**
     * Block commands always carry entity id 0 and the flag false, so the position alone identifies
     * the target.
     */
    private static ArmatureCommandPayload blockCommand(class_2338 pos,
                                                       ArmatureCommandPayload.Action action,
                                                       String layer, @Nullable Motion motion,
                                                       float fadeOut, String variable, double value) {
        return new ArmatureCommandPayload(ArmatureCommandPayload.Target.BLOCK,
                0, pos.method_10062(), false,
                action, layer, motion, fadeOut, variable, value);
    }

    /**
     * The client branch is checked first, so client calls apply locally and never touch the server
     * tracking map.
     */
    private static void send(class_1297 entity, ArmatureCommandPayload payload) {
        if (entity.method_37908().method_8608()) {
            ClientSide.run(payload);
            return;
        }
        // A level that is neither the client case nor a class_3218 sends nothing.
        if (!(entity.method_37908() instanceof class_3218 level)) {
            return;
        }
        List<class_3222> trackers = new ArrayList<>();
        // The tracking entry is looked up by entity id. It is null when the chunk map is not
        // tracking the entity, which leaves the list empty apart from the player case below.
        Object tracked = ((ChunkMapAccessor) level.method_14178().field_17254).coolcatlib$getEntityMap()
                .get(entity.method_5628());
        if (tracked != null) {
            for (class_5629 connection : ((TrackedEntityAccessor) tracked).coolcatlib$getSeenBy()) {
                trackers.add(connection.method_32311());
            }
        }
        // The contains check keeps a player from receiving the command twice if it ever appears in
        // its own list.
        if (entity instanceof class_3222 self && !trackers.contains(self)) {
            trackers.add(self); // a player is not among its own trackers
        }
        sendTo(trackers, payload);
    }

    private static void send(class_1937 level, class_2338 pos, ArmatureCommandPayload payload) {
        if (level.method_8608()) {
            ClientSide.run(payload);
            return;
        }
        if (!(level instanceof class_3218 server)) {
            return;
        }
        // Recipients are whatever the chunk map returns for the chunk containing pos; when it
        // lists no one, nothing is sent.
        sendTo(server.method_14178().field_17254
                .method_17210(new class_1923(pos), false), payload);
    }

    /**
     * Players whose connection cannot receive this payload type are skipped without error.
     */
    private static void sendTo(List<class_3222> players, ArmatureCommandPayload payload) {
        for (class_3222 player : players) {
            if (Network.canPlayerReceive(player, ArmatureCommandPayload.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
    }

    /** Isolates the client-only armature application from server classloading. */
    private static final class ClientSide {
        static void run(ArmatureCommandPayload payload) {
            // Only this nested class names ArmatureClientPackets, so that class is loaded when run
            // is first called rather than together with ArmatureControl.
            ArmatureClientPackets.handle(payload);
        }
    }
}
