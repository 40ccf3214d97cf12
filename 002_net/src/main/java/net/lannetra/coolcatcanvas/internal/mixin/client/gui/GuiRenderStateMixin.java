/*
 * Hooks the four GuiRenderState methods that queue item, text, picture-in-picture and element
 * states. Each hook passes the state's bounds to GuiAreaRecorder.record. Every hook runs at HEAD,
 * so the bounds are recorded before the original method handles the state.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the bounds of 2D draws. One recorder serves item, text,
 * picture-in-picture and flat-element draws. */
@Mixin(GuiRenderState.class)
public abstract class GuiRenderStateMixin {
    /**
     * The recording happens here, before the item is stored, so it does not depend on what
     * vanilla's addItem goes on to do.
     */
    @Inject(method = "addItem", at = @At("HEAD"))
    private void coolcatlib$recordItem(GuiItemRenderState item, CallbackInfo ci) {
        GuiAreaRecorder.record(item.bounds());
    }

    @Inject(method = "addText", at = @At("HEAD"))
    private void coolcatlib$recordText(GuiTextRenderState text, CallbackInfo ci) {
        GuiAreaRecorder.record(text.bounds());
    }

    /**
     * The method string has to match the target's name exactly as spelled, or the injection will
     * not apply.
     */
    @Inject(method = "addPicturesInPictureState", at = @At("HEAD"))
    private void coolcatlib$recordPicture(PictureInPictureRenderState render, CallbackInfo ci) {
        GuiAreaRecorder.record(render.bounds());
    }

    /**
     * Flat elements are recorded in the same way as the other three kinds, through the same
     * recorder.
     */
    @Inject(method = "addGuiElement", at = @At("HEAD"))
    private void coolcatlib$recordElement(GuiElementRenderState render, CallbackInfo ci) {
        GuiAreaRecorder.record(render.bounds());
    }
}
