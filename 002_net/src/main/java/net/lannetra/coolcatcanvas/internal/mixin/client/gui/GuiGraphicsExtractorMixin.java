package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiOpacity;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Fades fills and text by the opacity layers open while they are drawn, as
 * {@code ItemOpacityRenderer} fades what it draws. */
@Mixin(GuiGraphicsExtractor.class)
public abstract class GuiGraphicsExtractorMixin {
    @ModifyVariable(method = "fill(IIIII)V", at = @At("HEAD"), argsOnly = true, ordinal = 4)
    private int coolcatlib$fadeFill(int color) {
        return GuiOpacity.fade(color, false);
    }

    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private int coolcatlib$fadeText(int color) {
        return GuiOpacity.fade(color, true);
    }
}
