package net.lannetra.coolcatcanvas.api.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.IntFunction;

import net.lannetra.coolcatcanvas.api.client.model.ObjModel;
import net.lannetra.coolcatcanvas.api.client.model.ObjModels;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureModelAdapter;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Drawing one animated frame: the mesh groups, glow layers, foil and joint-attached props,
 * submitted per group through the model feature.
 */
public final class ArmatureDraw {
    // Packed full-bright light.
    private static final int FULL_BRIGHT = 15728880;

    private ArmatureDraw() {
    }

    /**
     * The model matrix turning the rig into entity space: the uniform scale divided by 16, then
     * the model offset.
     */
    public static Matrix4f modelTransform(BakedArmature armature) {
        float scale = armature.scale() / 16.0F;
        return new Matrix4f().scale(scale).translate(armature.offset().x(), armature.offset().y(), armature.offset().z());
    }

    /**
     * Submits every part group of the posed rig, through the model feature, as one coherent
     * model under the caller's entity transform.
     *
     * @param poseStack  the transform stack, already at the entity's origin
     * @param collector  the element collector
     * @param style      the draw style: light, overlay, color, outline, flags
     */
    public static void submit(ArmatureFrame frame, PoseStack poseStack, SubmitNodeCollector collector, Style style) {
        BakedArmature armature = frame.armature();
        ArmatureMesh.Group[] groups = armature.mesh().groups();
        if (groups.length == 0 && frame.props().isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.mulPose(modelTransform(armature));
        for (int g = 0; g < groups.length; g++) {
            ArmatureMesh.Group group = groups[g];
            ArmatureModelAdapter adapter = ArmatureModelAdapter.forGroup(g);
            ResourceLocation texture = style.texture != null ? style.texture.apply(group.texture()) : null;
            if (texture == null) texture = armature.texture(group.texture());
            RenderType type;
            if (style.outlineOnly) {
                type = RenderTypes.outline(texture);
            } else if (style.ghost) {
                type = RenderTypes.entityTranslucentCull(texture);
            } else if (style.translucent && group.material().lit()) {
                type = RenderTypes.entityTranslucent(texture);
            } else {
                type = group.material().renderType(texture);
            }
            int light = group.material().lit() ? style.light : FULL_BRIGHT;
            collector.submitModel(adapter, frame, poseStack, type, light, style.overlay, style.color, null, style.outlineColor);
            if (style.crumbling != null) {
                collector.submitCrumblingOverlay(adapter, frame, poseStack, type, light, style.overlay, style.color, style.crumbling);
            }
            if (!style.outlineOnly) {
                ResourceLocation glow = armature.glowTexture(group.texture());
                if (glow != null && style.glow > 0.0F) {
                    int color = style.glow >= 1.0F ? style.color : ARGB.scaleRGB(style.color, style.glow);
                    collector.submitModel(adapter, frame, poseStack, RenderTypes.eyes(glow), FULL_BRIGHT, style.overlay, color, null, 0);
                }
                if (style.foil) {
                    collector.submitModel(adapter, frame, poseStack, RenderTypes.patternedShieldGlint(), light, style.overlay, -1, null, 0);
                }
            }
        }
        if (!style.outlineOnly) {
            for (ObjProp prop : frame.props()) {
                submitProp(frame, prop, poseStack, collector, style);
            }
        }
        poseStack.popPose();
    }

    private static void submitProp(ArmatureFrame frame, ObjProp prop, PoseStack poseStack, SubmitNodeCollector collector, Style style) {
        int joint = frame.pointJoint(prop.point());
        Matrix4f point = frame.pointMatrix(prop.point());
        if (joint < 0 || point == null || !frame.visible(joint)) {
            return;
        }
        ObjModel model = ObjModels.get(prop.model());
        if (model.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.mulPose(point);
        poseStack.scale(16.0F, 16.0F, 16.0F);
        poseStack.translate(prop.offset().x() / 16.0F, prop.offset().y() / 16.0F, prop.offset().z() / 16.0F);
        poseStack.rotate(new Quaternionf().rotationZYX(
                prop.rotation().z() * Mth.DEG_TO_RAD,
                prop.rotation().y() * Mth.DEG_TO_RAD,
                prop.rotation().x() * Mth.DEG_TO_RAD));
        poseStack.scale(prop.scale(), prop.scale(), prop.scale());
        RenderType type = style.ghost ? RenderTypes.entityTranslucentCull(prop.texture()) : prop.material().renderType(prop.texture());
        int light = frame.glows(joint) || !prop.material().lit() ? FULL_BRIGHT : style.light;
        int tint = frame.tint(joint);
        int argb = tint == -1 ? style.color : ARGB.multiply(style.color, tint);
        if (prop.part() != null) {
            ObjModel.Part part = model.part(prop.part());
            if (part != null) part.submit(poseStack, collector, type, light, style.overlay, argb);
        } else {
            model.submit(poseStack, collector, type, light, style.overlay, argb);
        }
        poseStack.popPose();
    }

    /**
     * The per-frame draw configuration: light, overlay, color, flags. One call styles a whole
     * rig; every setter returns a changed copy:
     * <pre>{@code ArmatureDraw.Style.lit(light).ghost()
     *      .glow(glint).color(tint).outline(0xFFFFFFFF)}</pre>
     */
    public static final class Style {
        private int light = FULL_BRIGHT;
        private int overlay = OverlayTexture.NO_OVERLAY;
        private int color = -1;
        private int outlineColor;
        private boolean ghost;
        private boolean translucent;
        private boolean outlineOnly;
        private boolean foil;
        private float glow = 1.0F;

        @Nullable
        private ModelFeatureRenderer.CrumblingOverlay crumbling;

        @Nullable
        private IntFunction<@Nullable ResourceLocation> texture;

        private Style() {
        }

        private Style copy() {
            Style s = new Style();
            s.light = light;
            s.overlay = overlay;
            s.color = color;
            s.outlineColor = outlineColor;
            s.ghost = ghost;
            s.translucent = translucent;
            s.outlineOnly = outlineOnly;
            s.foil = foil;
            s.glow = glow;
            s.crumbling = crumbling;
            s.texture = texture;
            return s;
        }

        /**
         * A style with the given packed light.
         */
        public static Style lit(int light) {
            Style s = new Style();
            s.light = light;
            return s;
        }

        public Style overlay(int overlay) {
            Style s = copy();
            s.overlay = overlay;
            return s;
        }

        public Style color(int argb) {
            Style s = copy();
            s.color = argb;
            return s;
        }

        /**
         * Sets the outline color submitted with each group.
         */
        public Style outline(int color) {
            Style s = copy();
            s.outlineColor = color;
            return s;
        }

        /**
         * Draws the rig translucent &ndash; ghosts, fade-outs.
         */
        public Style ghost() {
            Style s = copy();
            s.ghost = true;
            return s;
        }

        /** Draws lit groups with a translucent render type. */
        public Style translucent() {
            Style s = copy();
            s.translucent = true;
            return s;
        }
        
        /**
         * Draws only the outline render type, skipping glow, foil and props.
         */
        public Style outlineOnly() {
            Style s = copy();
            s.outlineOnly = true;
            return s;
        }

        /**
         * Strength of the glow texture layers, clamped to 0&ndash;1; <code>0</code> drops them.
         */
        public Style glow(float strength) {
            Style s = copy();
            s.glow = Math.max(0f, Math.min(1f, strength));
            return s;
        }

        /**
         * Adds the foil glint layer over every group.
         */
        public Style foil(boolean enabled) {
            Style s = copy();
            s.foil = enabled;
            return s;
        }

        /**
         * Overrides the texture per slot; a <code>null</code> result keeps the armature's own.
         * Glow textures are unaffected.
         */
        public Style texture(@Nullable IntFunction<@Nullable ResourceLocation> textures) {
            Style s = copy();
            s.texture = textures;
            return s;
        }

        public Style crumbling(@Nullable ModelFeatureRenderer.CrumblingOverlay overlay) {
            Style s = copy();
            s.crumbling = overlay;
            return s;
        }
    }
}
