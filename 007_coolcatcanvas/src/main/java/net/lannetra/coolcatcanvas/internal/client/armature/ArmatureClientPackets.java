/*
 * Finds a command packet's target in the client level and builds the packet's action once as an
 * animator callback. It runs that callback on the target's animator instance, then on each worn
 * animator attached to the target that the action concerns. A packet whose target is missing, not
 * loaded or an empty hand is dropped before any animator is touched.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.client.armature.AnimLayer;
import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.internal.armature.ArmatureCommandPayload;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the command a packet carries on the animator of the packet's target, and on any worn animators
 * it applies to. Nothing in here picks a clip.
 */
public final class ArmatureClientPackets {

    private ArmatureClientPackets() {
    }

    public static void handle(ArmatureCommandPayload packet) {
        Object owner = owner(packet);
        if (owner == null) return;
        // The same callback serves the owner and its worn animators; STOP on a layer the animator
        // does not have does nothing.
        Consumer<Animator> command = switch (packet.action()) {
            case PLAY -> animator -> animator.play(packet.layer(), packet.motion());
            case STOP -> animator -> {
                AnimLayer layer = animator.findLayer(packet.layer());
                if (layer != null) layer.stop(packet.fade());
            };
            case VARIABLE -> animator -> animator.setVariable(packet.variable(), packet.value());
        };
        // A living entity with no instance yet is first passed to VanillaArmatures.animator; block
        // entities and stacks skip this step.
        if (owner instanceof LivingEntity living && ArmatureInstances.find(owner) == null) {
            VanillaArmatures.animator(living);
        }
        ArmatureInstances.command(owner, command);
        for (Animator worn : VanillaArmatures.attachments(owner)) {
            // PLAY reaches only worn armatures that have the motion's clip, STOP only those that
            // already have the named layer, and VARIABLE reaches all of them.
            boolean relevant = switch (packet.action()) {
                case PLAY -> worn.armature().get().hasClip(packet.motion().clip());
                case STOP -> worn.findLayer(packet.layer()) != null;
                case VARIABLE -> true;
            };
            if (relevant) command.accept(worn);
        }
    }

    /**
     * The object the packet is aimed at, or {@code null} if it is not loaded on this client or the held
     * stack is empty.
     */
    private static @Nullable Object owner(ArmatureCommandPayload packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level no target can be resolved, so the packet is dropped.
        if (level == null) return null;
        return switch (packet.target()) {
            case ENTITY -> level.getEntity(packet.entityId());
            case BLOCK -> level.getBlockEntity(packet.pos());
            case HELD -> {
                Entity entity = level.getEntity(packet.entityId());
                if (!(entity instanceof LivingEntity holder)) yield null;
                ItemStack stack = holder.getItemInHand(packet.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
                // An empty hand yields null, so handle returns without running the command.
                yield stack.isEmpty() ? null : stack;
            }
        };
    }
}
