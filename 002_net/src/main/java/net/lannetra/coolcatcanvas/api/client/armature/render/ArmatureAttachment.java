/*
 * Callback that draws one prop for a posed frame, given the renderer's pose stack, submit
 * collector and packed light.
 */
package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.minecraft.client.renderer.SubmitNodeCollector;

/** A prop drawn at an armature attachment point. */
@FunctionalInterface
public interface ArmatureAttachment {
    void submit(ArmatureFrame frame, PoseStack matrices, SubmitNodeCollector collector, int light);
}
