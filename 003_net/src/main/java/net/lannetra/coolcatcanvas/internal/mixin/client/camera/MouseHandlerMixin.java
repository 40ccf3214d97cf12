/*
 * Multiplies both arguments of LocalPlayer.turn inside turnPlayer by
 * CameraZoomManager.sensitivity(), so mouse-look speed follows the camera zoom.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.camera;

import net.lannetra.coolcatcanvas.internal.client.camera.CameraZoomManager;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Scales mouse-look with the camera zoom: both angles the player
 * is turned by go through {@link CameraZoomManager#sensitivity()}.
 */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

        /**
         * Index 0 is the yaw delta; with a sensitivity of 0.25 a delta of 8 turns the player by 2.
         */
        @ModifyArg(method = "turnPlayer", at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"), index = 0)
        private double coolcatcanvas$zoomYaw(final double yaw) {
                return yaw * CameraZoomManager.sensitivity();
        }

        /**
         * Index 1 is the pitch delta, scaled by the same factor so both axes slow together.
         */
        @ModifyArg(method = "turnPlayer", at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"), index = 1)
        private double coolcatcanvas$zoomPitch(final double pitch) {
                return pitch * CameraZoomManager.sensitivity();
        }

}
