/*
 * Adds a shake on top of the rotation that the target's setup method has just set. When the shake
 * manager reports it is active, it is updated with the value from method_19326 and the partial
 * tick. Any nonzero yaw or pitch offset it then reports is added to the current angles through
 * method_19325.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.camera;

import net.lannetra.coolcatcanvas.internal.client.camera.CameraShakeManager;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class CameraMixin {
    @Shadow
    private float field_18717;

    @Shadow
    private float field_18718;

    @Shadow
    protected abstract void method_19325(float yRot, float xRot);

    @Shadow
    public abstract class_243 method_19326();

    // TAIL: apply the shake on top of the rotation vanilla has just set up.
    @Inject(method = "setup", at = @At("TAIL"))
    private void coolcatcanvas$shakeCamera(class_1922 level, class_1297 entity, boolean detached,
                                           boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        // With no active shake the method returns before update runs, so the rotation stays
        // exactly as setup left it.
        if (!CameraShakeManager.active()) {
            return;
        }

        // The offsets are read back only after update has been given this frame's partial tick.
        CameraShakeManager.update(this.method_19326(), partialTick);
        float yawOffset = CameraShakeManager.yaw();
        float pitchOffset = CameraShakeManager.pitch();
        // When both offsets are zero, method_19325 is not called at all: yaw 0.0 and pitch 0.0
        // leave field_18718 and field_18717 untouched.
        if (yawOffset != 0.0f || pitchOffset != 0.0f) {
            // Add the offsets to the current rotation rather than overwriting it.
            this.method_19325(this.field_18718 + yawOffset, this.field_18717 + pitchOffset);
        }
    }
}
