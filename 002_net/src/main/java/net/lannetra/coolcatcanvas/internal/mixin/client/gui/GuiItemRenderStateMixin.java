package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiOpacity;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the item opacity current when the item is queued, so the deferred
 * submit draws the slot at the opacity it was — immune to a fade edited meanwhile.
 */
@Mixin(GuiItemRenderState.class)
public abstract class GuiItemRenderStateMixin implements GuiOpacity.FadedItem {
    /**
     * Defaults to fully opaque; the constructor hook replaces it.
     */
    @Unique
    private float coolcatlib$opacity = 1f;

    /**
     * Injected at the TAIL of the constructor, so the opacity is read once when the item is
     * queued, not later when it is drawn.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void coolcatlib$rememberOpacity(CallbackInfo ci) {
        this.coolcatlib$opacity = GuiOpacity.items();
    }

    @Override
    public float coolcatlib$opacity() {
        return this.coolcatlib$opacity;
    }
}
