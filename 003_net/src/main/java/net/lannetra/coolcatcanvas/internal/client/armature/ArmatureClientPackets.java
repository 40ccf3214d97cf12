/*
 * Applies a received armature command on the client. It resolves the owner from the current client
 * level and builds the action once as a Consumer of Animator. A living entity without an animator
 * gets a vanilla one first. The command then runs through ArmatureInstances and is replayed on
 * each of the owner's attachments that can accept it. A null owner, such as no client level or an
 * empty held stack, drops the command.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.client.armature.AnimLayer;
import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.internal.armature.ArmatureCommandPayload;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class ArmatureClientPackets {
    private ArmatureClientPackets() {
    }

    public static void handle(final ArmatureCommandPayload payload) {
        final Object owner = owner(payload);
        if (owner == null) {
            return;
        }
        // Building the action once means the owner and its attachments all run the same code.
        final Consumer<Animator> command = switch (payload.action()) {
            case PLAY -> animator -> animator.play(payload.layer(), payload.motion());
            case STOP -> animator -> {
                // A STOP for a layer the animator lacks does nothing instead of failing.
                final AnimLayer layer = animator.findLayer(payload.layer());
                if (layer != null) {
                    layer.stop(payload.fade());
                }
            };
            case VARIABLE -> animator -> animator.setVariable(payload.variable(), payload.value());
        };
        // Living entities without an animator get a vanilla one before the command.
        if (owner instanceof LivingEntity living
            && ArmatureInstances.find(owner) == null) {
            VanillaArmatures.animator(living);
        }
        ArmatureInstances.command(owner, command);
        // Forward the command to the owner's attachments that can act on it.
        for (final Animator worn : VanillaArmatures.attachments(owner)) {
            // Attachments are filtered so they are never told to play a clip their armature lacks
            // or to stop a layer they do not have.
            final boolean compatible = switch (payload.action()) {
                case PLAY -> worn.armature().get().hasClip(payload.motion().clip());
                case STOP -> worn.findLayer(payload.layer()) != null;
                case VARIABLE -> true;
            };
            if (compatible) {
                command.accept(worn);
            }
        }
    }

    @Nullable
    private static Object owner(final ArmatureCommandPayload payload) {
        final var level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }
        return switch (payload.target()) {
            // ENTITY and HELD both look up the entity id; BLOCK looks up the block position.
            case ENTITY -> level.m_6815_(payload.entityId());
            case BLOCK -> level.m_7702_(payload.pos());
            case HELD -> {
                final var entity = level.m_6815_(payload.entityId());
                if (entity instanceof LivingEntity living) {
                    final var stack = living.m_21120_(payload.offhand()
                        ? InteractionHand.OFF_HAND
                        : InteractionHand.MAIN_HAND);
                    // An empty stack counts as no owner, so the command is dropped.
                    yield stack.m_41619_() ? null : stack;
                }
                yield null;
            }
        };
    }
}
