/*
 * Hooks the end of every widget's extractRenderState, so the outline registered for that widget is
 * drawn after, and therefore over, the widget's own output.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import net.lannetra.coolcatcanvas.internal.client.gui.ElementOutlineRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws a widget's {@link net.lannetra.coolcatcanvas.api.client.render.Outline} over it once it is drawn. */
@Mixin(AbstractWidget.class)
public abstract class AbstractWidgetMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void coolcatlib$outline(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        // The double cast compiles because the mixin class is not an AbstractWidget to javac; at
        // runtime this code runs inside the widget.
        ElementOutlineRenderer.render((AbstractWidget) (Object) this, graphics);
    }
}
