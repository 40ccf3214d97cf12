/*
 * Adjusts the camera after vanilla's setup with two injections at its tail. The first asks the
 * cutscene manager for a pose built from the current position, yaw and pitch and applies it; the
 * second updates the shake from the resulting position and adds its yaw and pitch offsets to the
 * current rotation, so the shake stacks on the cutscene's rotation.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.camera;

import net.lannetra.coolcatcanvas.api.cutscene.CameraPose;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraShakeManager;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the active camera shake on top of the camera's rotation at the
 * end of its setup; the rotation goes through {@code Camera.setRotation}.
 * Before the shake, a playing cutscene's camera takes over the pose.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

        @Shadow private float xRot;

        @Shadow private float yRot;

        @Shadow protected abstract void setRotation(float yaw, float pitch);

        @Shadow public abstract Vec3 getPosition();

        @Shadow protected abstract void setPosition(Vec3 position);

        @Inject(method = "setup", at = @At("TAIL"))
        private void coolcatcanvas$cutsceneCamera(
                        final BlockGetter level,
                        final Entity entity,
                        final boolean detached,
                        final boolean thirdPersonReverse,
                        final float partialTick,
                        final CallbackInfo ci) {
                final CameraPose pose = CutsceneManager.camera(partialTick, this.getPosition(), this.yRot, this.xRot);
                // Null means no cutscene camera this frame, leaving vanilla's pose untouched.
                if (pose == null) return;

                // Rotation is set before position, and both go through the camera's own setters
                // rather than the fields.
                this.setRotation(pose.yaw(), pose.pitch());
                this.setPosition(pose.position());
        }

        @Inject(method = "setup", at = @At("TAIL"))
        private void coolcatcanvas$shakeCamera(
                        final BlockGetter level,
                        final Entity entity,
                        final boolean detached,
                        final boolean thirdPersonReverse,
                        final float partialTick,
                        final CallbackInfo ci) {
                if (!CameraShakeManager.active()) return;

                // update runs before the offsets are read, so they belong to this frame's position
                // and partial tick.
                CameraShakeManager.update(this.getPosition(), partialTick);
                final float yaw = CameraShakeManager.yaw();
                final float pitch = CameraShakeManager.pitch();
                // Offsets are added to the current rotation, e.g. yaw 90 with a shake yaw of 1.5
                // gives 91.5; when both are 0 the setter is skipped.
                if (yaw != 0.0F || pitch != 0.0F) this.setRotation(this.yRot + yaw, this.xRot + pitch);
        }

}
