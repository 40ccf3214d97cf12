/*
 * Draws each armature frame stored in an entity's vanilla state at the model part it is attached
 * to. It replays the parent model's part transforms from the root down to that part, flips x and
 * y, and applies the attachment's own transform. It then submits the frame lit with the entity's
 * light and overlay.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_922;

/** Draws an entity's vanilla-state armature frames mounted on their model part attachments. */
public final class VanillaArmatureLayer extends class_3887<class_1309, class_583<class_1309>> {
    public VanillaArmatureLayer(class_3883<class_1309, class_583<class_1309>> parent) {
        super(parent);
    }

    @Override
    public void method_4199(class_4587 poseStack, class_4597 buffers, int lightCoords, class_1309 entity,
                            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        VanillaState vanilla = ((VanillaStateHolder) entity).coolcatlib$vanilla();
        // The whole entity is skipped when it has no vanilla state or either check rejects it.
        if (vanilla == null || entity.method_5767() || VanillaState.skipped(entity)) return;
        class_583<class_1309> model = method_17165();
        for (int i = 0; i < vanilla.frames().length; i++) {
            ArmatureFrame frame = vanilla.frame(i);
            if (frame == null) continue;
            List<class_630> path = VanillaArmatures.path(model, vanilla.attachment(i).part());
            // A frame is not drawn when its attachment path can't be resolved or runs through any
            // part with field_3665 unset.
            if (path == null || !path.stream().allMatch(part -> part.field_3665)) continue;
            // Each frame gets its own push and pop, so one frame's part and attachment transforms
            // never reach the next.
            poseStack.method_22903();
            for (class_630 part : path) part.method_22703(poseStack);
            poseStack.method_22905(-1.0F, -1.0F, 1.0F);
            vanilla.attachment(i).transform(poseStack);
            class_2960 texture = vanilla.textures()[i];
            // The texture override answers only slot 0, and no override is passed when no texture
            // is stored.
            ArmatureDraw.submit(frame, poseStack, buffers, ArmatureDraw.Style.lit(lightCoords)
                    .overlay(class_922.method_23622(entity, 0.0F))
                    .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
            poseStack.method_22909();
        }
    }
}
