/*
 * Wraps a container screen's background extraction in GuiAreaRecorder pause and resume calls, so
 * the recorder is paused for exactly the span of that method.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenMixin {
	@Inject(method = "extractBackground", at = @At("HEAD"))
	private void coolcatlib$pauseForBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		// Runs at HEAD, before any background is extracted.
		GuiAreaRecorder.pause();
	}

	@Inject(method = "extractBackground", at = @At("RETURN"))
	private void coolcatlib$resumeAfterBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		// A RETURN injection fires at every return point of the method, so resume follows each
		// normal exit; an exception thrown inside the method skips it.
		GuiAreaRecorder.resume();
	}
}
