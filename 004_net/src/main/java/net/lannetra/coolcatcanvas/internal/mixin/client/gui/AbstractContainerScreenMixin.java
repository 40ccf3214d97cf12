/*
 * Brackets the target's renderBackground method with GuiAreaRecorder.pause() at its head and
 * GuiAreaRecorder.resume() at its return, so the recorder is paused while the background is drawn.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_465.class)
public abstract class AbstractContainerScreenMixin {
    /**
     * HEAD runs before any background drawing, so the pause covers all of it.
     */
    @Inject(method = "renderBackground", at = @At("HEAD"))
    private void coolcatlib$pauseForBackground(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        GuiAreaRecorder.pause();
    }

    /**
     * RETURN fires at each return point of renderBackground, so resume pairs with the earlier
     * pause.
     */
    @Inject(method = "renderBackground", at = @At("RETURN"))
    private void coolcatlib$resumeAfterBackground(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        GuiAreaRecorder.resume();
    }
}
