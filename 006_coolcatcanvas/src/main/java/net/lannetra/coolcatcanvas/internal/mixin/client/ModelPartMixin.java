/*
 * Gives every ModelPart four bend values and hooks the start of its compile method. When the bend
 * amount is non-zero, LimbBend.draw renders the part instead, and the normal cube drawing is
 * cancelled. The BendablePart getters expose the stored values and the part's cube list, which is
 * how LimbBend reads them.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.BendablePart;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.LimbBend;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Lets a model part be drawn bent through [LimbBend] instead of its normal cube rendering.
@Mixin(ModelPart.class)
public abstract class ModelPartMixin implements BendablePart {

    /**
     * Shadowed so coolcatlib$cubes can hand the part's own cube list to LimbBend.
     */
    @Shadow @Final private List<ModelPart.Cube> cubes;

    /**
     * A new part starts at 0, and 0 means the part renders normally.
     */
    @Unique private float coolcatlib$bend;
    @Unique private float coolcatlib$bendDirection;
    @Unique private float coolcatlib$bendStart;
    @Unique private float coolcatlib$bendEnd;

    @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$drawBent(PoseStack.Pose pose, VertexConsumer buffer,
                                     int lightCoords, int overlayCoords, int color, CallbackInfo ci) {
        // Exact comparison: any non-zero amount, however small or negative, takes the bent path.
        if (coolcatlib$bend == 0.0F)
            return; // Unbent parts render normally.
        LimbBend.draw(this, pose, buffer, lightCoords, overlayCoords, color);
        // Cancelling after LimbBend has drawn skips the vanilla cube loop, so the part is not
        // drawn twice.
        ci.cancel();
    }

    /**
     * The values stay on the part until set again, so a bent part keeps bending every frame until
     * a bend of 0 is set.
     */
    @Override
    public void coolcatlib$setBend(float bend, float direction, float start, float end) {
        this.coolcatlib$bend = bend;
        this.coolcatlib$bendDirection = direction;
        this.coolcatlib$bendStart = start;
        this.coolcatlib$bendEnd = end;
    }

    @Override
    public float coolcatlib$bendAmount() {
        return coolcatlib$bend;
    }

    @Override
    public float coolcatlib$bendDirection() {
        return coolcatlib$bendDirection;
    }

    @Override
    public float coolcatlib$bendStart() {
        return coolcatlib$bendStart;
    }

    @Override
    public float coolcatlib$bendEnd() {
        return coolcatlib$bendEnd;
    }

    @Override
    public List<ModelPart.Cube> coolcatlib$cubes() {
        return cubes;
    }

}
