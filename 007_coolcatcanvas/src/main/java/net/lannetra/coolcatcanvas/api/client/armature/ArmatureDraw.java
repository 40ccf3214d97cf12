package net.lannetra.coolcatcanvas.api.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.IntFunction;

import net.lannetra.coolcatcanvas.api.client.model.ObjModel;
import net.lannetra.coolcatcanvas.api.client.model.ObjModels;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureModelAdapter;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws an {@link ArmatureFrame} into a buffer source: each mesh group, its glow and foil
 * layers, and the frame's attached props.
 *
 * <p>The {@link Style} carries everything not knowable at bake time: which texture to draw,
 * light, overlay, a tint, glow strength, and presentation modes such as ghost and
 * outline-only.
 */
public final class ArmatureDraw {
    private ArmatureDraw() {
    }

    /**
     * The model matrix: scales the rig from pixel units by the model's scale, then positions
     * it by the model's recorded offset.
     */
    public static Matrix4f modelTransform(BakedArmature armature) {
        // Rig coordinates are in pixels, 16 per block; scale 2 gives 0.125 blocks per pixel. The
        // offset is applied before the scale, so it is also in pixel units.
        float scale = armature.scale() / 16.0F;
        return new Matrix4f()
                .scale(scale)
                .translate(armature.offset().x(), armature.offset().y(), armature.offset().z());
    }

    /**
     * Submits the frame in block units. The pose stack is pushed and popped around the draw.
     */
    public static void submit(ArmatureFrame frame, PoseStack poseStack, MultiBufferSource buffers, Style style) {
        BakedArmature armature = frame.armature();
        ArmatureMesh.Group[] groups = armature.mesh().groups();
        // Nothing to draw, so return before the pose stack is pushed.
        if (groups.length == 0 && frame.props().isEmpty()) {
            return;
        }

        poseStack.pushPose();
        poseStack.mulPose(modelTransform(armature));

        for (int g = 0; g < groups.length; g++) {
            ArmatureMesh.Group group = groups[g];
            ArmatureModelAdapter adapter = ArmatureModelAdapter.forGroup(g);

            // A remap returning null falls back to the model's texture for the group's slot.
            ResourceLocation texture = style.texture != null ? style.texture.apply(group.texture()) : null;
            if (texture == null) {
                texture = armature.texture(group.texture());
            }

            // Outline and ghost win over the material type; entity translucency is reserved
            // for styles that actually ask for it.
            RenderType type;
            if (style.outlineOnly) {
                type = RenderType.outline(texture);
            } else if (style.ghost) {
                type = RenderType.itemEntityTranslucentCull(texture);
            } else if (style.translucent && group.material().lit()) {
                type = RenderType.entityTranslucent(texture);
            } else {
                type = group.material().renderType(texture);
            }

            // Unlit materials draw at full brightness regardless of the world light.
            int light = group.material().lit() ? style.light : LightTexture.FULL_BRIGHT;

            // The adapter is posed from this frame before any of its layers are rendered.
            adapter.setupAnim(frame);
            // In outline mode a non-zero outlineColor replaces the style color. 0 means no outline
            // color was set.
            adapter.renderToBuffer(poseStack, buffers.getBuffer(type), light, style.overlay,
                    style.outlineOnly && style.outlineColor != 0 ? style.outlineColor : style.color);

            // Outline-only stops after the base pass; glow and foil layers are never drawn.
            if (style.outlineOnly) {
                continue;
            }

            // Glow texture drawn over the base at full brightness.
            ResourceLocation glow = armature.glowTexture(group.texture());
            if (glow != null && style.glow > 0.0F) {
                // A partial glow scales the color channels; full glow uses the style color as is.
                int color = style.glow >= 1.0F ? style.color : scaleRgb(style.color, style.glow);
                adapter.renderToBuffer(poseStack,
                        buffers.getBuffer(RenderType.eyes(glow)),
                        LightTexture.FULL_BRIGHT, style.overlay, color);
            }

            // The glint pass uses -1 (opaque white), so the style color never tints it. It uses
            // the same light as the base pass.
            if (style.foil) {
                adapter.renderToBuffer(poseStack,
                        buffers.getBuffer(RenderType.entityGlint()),
                        light, style.overlay, -1);
            }
        }

        // Props draw after every group, inside the same pushed pose, so they share the model
        // transform.
        if (!style.outlineOnly) {
            for (ObjProp prop : frame.props()) {
                submitProp(frame, prop, poseStack, buffers, style);
            }
        }

        poseStack.popPose();
    }

    private static void submitProp(ArmatureFrame frame, ObjProp prop, PoseStack poseStack,
                                   MultiBufferSource buffers, Style style) {
        int joint = frame.pointJoint(prop.point());
        Matrix4f point = frame.pointMatrix(prop.point());
        // A prop whose point has no joint or matrix, or whose joint is hidden, draws nothing.
        if (joint < 0 || point == null || !frame.visible(joint)) {
            return;
        }

        ObjModel model = ObjModels.get(prop.model());
        if (model.isEmpty()) {
            return;
        }

        poseStack.pushPose();
        // Attach at the point, then apply the prop's own offset, rotation and scale.
        poseStack.mulPose(point);
        // After the ×16 scale, dividing the offset by 16 leaves it in the point's own units. An
        // offset of 8 moves 8 units, not 128.
        poseStack.scale(16.0F, 16.0F, 16.0F);
        poseStack.translate(prop.offset().x() / 16.0F, prop.offset().y() / 16.0F, prop.offset().z() / 16.0F);
        // Rotation from degrees in ZYX order, applied after the offset, so the prop turns about
        // its offset origin.
        poseStack.mulPose(new Quaternionf().rotationZYX(
                prop.rotation().z() * Mth.DEG_TO_RAD,
                prop.rotation().y() * Mth.DEG_TO_RAD,
                prop.rotation().x() * Mth.DEG_TO_RAD));
        poseStack.scale(prop.scale(), prop.scale(), prop.scale());

        // Glowing joints and unlit materials draw at full brightness; the joint tint
        // multiplies into the style color.
        RenderType type = style.ghost ? RenderType.itemEntityTranslucentCull(prop.texture())
                : prop.material().renderType(prop.texture());
        int light = frame.glows(joint) || !prop.material().lit() ? LightTexture.FULL_BRIGHT : style.light;
        int tint = frame.tint(joint);
        // -1 is opaque white, the neutral tint, so the multiply is skipped.
        int argb = tint == -1 ? style.color
                : ARGB.multiply(style.color, tint);

        // A named part the model lacks draws nothing, rather than the whole model.
        if (prop.part() != null) {
            ObjModel.Part part = model.part(prop.part());
            if (part != null) {
                part.submit(poseStack, buffers, type, light, style.overlay, argb);
            }
        } else {
            model.submit(poseStack, buffers, type, light, style.overlay, argb);
        }

        poseStack.popPose();
    }

    /**
     * Alpha is kept and RGB truncates. Red 200 at glow 0.5 gives 100.
     */
    private static int scaleRgb(int argb, float scale) {
        return ARGB.color(
                ARGB.alpha(argb),
                (int) (ARGB.red(argb) * scale),
                (int) (ARGB.green(argb) * scale),
                (int) (ARGB.blue(argb) * scale));
    }

    /**
     * Per-submit presentation. Every modifier returns a modified copy and leaves the original
     * unchanged.
     */
    public static final class Style {
        /**
         * Defaults: full brightness, no overlay, white (no tint), full glow and no texture remap.
         */
        private int light = LightTexture.FULL_BRIGHT;
        private int overlay = OverlayTexture.NO_OVERLAY;
        private int color = -1;
        private int outlineColor;
        private boolean ghost;
        private boolean translucent;
        private boolean outlineOnly;
        private boolean foil;
        private float glow = 1.0F;
        @Nullable private IntFunction<@Nullable ResourceLocation> texture;

        private Style() {
        }

        /**
         * Shallow copy: the texture function is shared between copies, not duplicated.
         */
        private Style copy() {
            Style style = new Style();
            style.light = light;
            style.overlay = overlay;
            style.color = color;
            style.outlineColor = outlineColor;
            style.ghost = ghost;
            style.translucent = translucent;
            style.outlineOnly = outlineOnly;
            style.foil = foil;
            style.glow = glow;
            style.texture = texture;
            return style;
        }

        /**
         * The only way to create a Style; every modifier derives a copy from it.
         */
        public static Style lit(int packedLight) {
            Style style = new Style();
            style.light = packedLight;
            return style;
        }

        public Style overlay(int packedOverlay) {
            Style style = copy();
            style.overlay = packedOverlay;
            return style;
        }

        /** Multiplies the whole model by an ARGB color. */
        public Style color(int argb) {
            Style style = copy();
            style.color = argb;
            return style;
        }

        public Style outline(int color) {
            Style style = copy();
            style.outlineColor = color;
            return style;
        }

        /** Intensity of the group's glow texture, clamped to 0..1. */
        public Style glow(float glow) {
            Style style = copy();
            style.glow = Math.max(0.0F, Math.min(1.0F, glow));
            return style;
        }

        public Style foil(boolean foil) {
            Style style = copy();
            style.foil = foil;
            return style;
        }

        public Style ghost() {
            Style style = copy();
            style.ghost = true;
            return style;
        }

        public Style translucent() {
            Style style = copy();
            style.translucent = true;
            return style;
        }

        /** Draws only the outline render type; glow, foil and props are skipped. */
        public Style outlineOnly() {
            Style style = copy();
            style.outlineOnly = true;
            return style;
        }

        /** Remaps each group's texture. Return null for the group's own texture. */
        public Style texture(@Nullable IntFunction<@Nullable ResourceLocation> texture) {
            Style style = copy();
            style.texture = texture;
            return style;
        }
    }
}
