package net.lannetra.coolcatcanvas.api.client.armature.render;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/** Renders an extra model at a named bone — armour, held items, effects. */
@FunctionalInterface
public interface ArmatureAttachment {

    /** Renders the attachment for the given animated frame. */
    void submit(ArmatureFrame frame, class_4587 poseStack, class_4597 buffers, int light);
}
