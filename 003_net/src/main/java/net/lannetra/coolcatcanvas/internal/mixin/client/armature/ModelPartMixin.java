/*
 * Adds bend state to every ModelPart and takes over its drawing when bent. setBend stores four
 * values that LimbBend reads back through the getters and the cube list; compile checks the amount
 * at its start and either lets vanilla draw or hands the part, pose, buffer, light, overlay and
 * packed color to LimbBend.draw.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.BendablePart;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.LimbBend;
import net.lannetra.coolcatcanvas.internal.client.render.Poses;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries the bend state on the part itself (bend amount, direction
 * and the {@code [start, end]} window) and draws bent parts through
 * {@link LimbBend}; parts with no bend render as vanilla.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartMixin implements BendablePart {

        /**
         * Read only through coolcatlib$cubes, which returns this same list without copying.
         */
        @Shadow @Final private List<ModelPart.Cube> f_104212_;

        /**
         * Starts at 0, so a part never given a bend draws as vanilla.
         */
        @Unique private float coolcatlib$bend;

        @Unique private float coolcatlib$bendDirection;

        @Unique private float coolcatlib$bendStart;

        @Unique private float coolcatlib$bendEnd;

        @Inject(method = "compile", at = @At("HEAD"), cancellable = true)
        private void coolcatlib$drawBent(final PoseStack.Pose pose, final VertexConsumer buffer,
                        final int lightCoords, final int overlayCoords,
                        final float red, final float green, final float blue, final float alpha,
                        final CallbackInfo ci) {
                // Exact comparison: any nonzero amount, even a tiny or negative one, takes the
                // bent path.
                if (coolcatlib$bend == 0.0F) return;

                // The four float channels are packed into one argb value before handing off.
                LimbBend.draw(this, pose, buffer, lightCoords, overlayCoords,
                                Poses.argb(red, green, blue, alpha));
                // Canceling skips vanilla's cube drawing, so the part is not drawn twice.
                ci.cancel();
        }

        @Override
        public void coolcatlib$setBend(final float bend, final float direction,
                        final float start, final float end) {
                // All four values are replaced together; nothing here clamps or checks the window,
                // so start and end are kept as given.
                coolcatlib$bend = bend;
                coolcatlib$bendDirection = direction;
                coolcatlib$bendStart = start;
                coolcatlib$bendEnd = end;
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
                return f_104212_;
        }

}
