package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.minecraft.client.renderer.MultiBufferSource;

/** Renders an extra model at a named bone — armour, held items, effects. */
@FunctionalInterface
public interface ArmatureAttachment {

    /** Renders the attachment for the given animated frame. */
    void submit(ArmatureFrame frame, PoseStack poseStack, MultiBufferSource buffers, int light);
}
