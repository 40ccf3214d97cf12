package net.lannetra.coolcatcanvas.api.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.IntFunction;

import net.lannetra.coolcatcanvas.api.client.model.ObjModel;
import net.lannetra.coolcatcanvas.api.client.model.ObjModels;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureModelAdapter;
import net.lannetra.coolcatcanvas.internal.client.render.Poses;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Submits a solved {@link ArmatureFrame} to a buffer source.
 */
public final class ArmatureDraw {

    private ArmatureDraw() {}

    /**
     * Per-submit render state. Every modifier returns a modified copy.
     *
     * <ul>
     *   <li>{@code light}: packed light for lit geometry; unlit materials draw at full brightness.</li>
     *   <li>{@code overlay}: packed overlay, no overlay by default.</li>
     *   <li>{@code color}: ARGB tint applied to the body geometry.</li>
     *   <li>{@code ghost}: draw translucent regardless of material. Ignored when {@code outlineOnly}
     *       is set.</li>
     *   <li>{@code translucent}: draw translucent, but only for lit materials; unlit ones keep their
     *       own render type.</li>
     *   <li>{@code outlineOnly}: draw only the outline pass, without glow, foil or props.</li>
     *   <li>{@code foil}: re-draw each group once more with the glint on top of the base.</li>
     *   <li>{@code glow}: strength of the glow-texture pass for groups that have one.</li>
     * </ul>
     */
    public static final class Style {

        /**
         * The constructor is private, so lit(int) is the only entry point; this full-bright value
         * only applies to groups whose material is not lit.
         */
        private int light = 0xF000F0;
        private int overlay = OverlayTexture.f_118083_;
        private int color = 0xFFFFFFFF;
        /**
         * Zero means no outline colour: outline-only draws then fall back to the body colour.
         */
        private int outlineColor = 0x00000000;
        private boolean ghost;
        private boolean translucent;
        private boolean outlineOnly;
        private boolean foil;
        private float glow = 1F;
        @Nullable private IntFunction<@Nullable ResourceLocation> texture;

        private Style() {}

        /**
         * Every field must be listed here, or any modifier would silently reset it. The texture
         * function is shared between copies, not duplicated.
         */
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
            s.texture = texture;
            return s;
        }

        public static Style lit(int light) {
            Style s = new Style();
            s.light = light;
            return s;
        }

        public Style overlay(int overlay) { Style s = copy(); s.overlay = overlay; return s; }
        public Style color(int argb) { Style s = copy(); s.color = argb; return s; }
        public Style outline(int argb) { Style s = copy(); s.outlineColor = argb; return s; }
        public Style ghost() { Style s = copy(); s.ghost = true; return s; }
        public Style translucent() { Style s = copy(); s.translucent = true; return s; }
        public Style outlineOnly() { Style s = copy(); s.outlineOnly = true; return s; }
        /**
         * Clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
         */
        public Style glow(float strength) { Style s = copy(); s.glow = Math.max(0, Math.min(1, strength)); return s; }
        public Style foil(boolean on) { Style s = copy(); s.foil = on; return s; }

        /**
         * A per-submit texture substitution, keyed by texture slot. Return null to keep the armature's.
         */
        public Style texture(@Nullable IntFunction<@Nullable ResourceLocation> texture) {
            Style s = copy(); s.texture = texture; return s;
        }
    }

    /** Model-space transform: pixels to blocks at the armature's scale, then its offset. */
    public static Matrix4f modelTransform(BakedArmature baked) {
        // The offset is applied before the scale, so it is given in pixels. At scale 1 the factor
        // is 1/16, and 16 pixels span one block.
        float scale = baked.scale() / 16F;
        return new Matrix4f()
                .scale(scale)
                .translate(baked.offset().x(), baked.offset().y(), baked.offset().z());
    }

    public static void submit(ArmatureFrame frame, PoseStack pose, MultiBufferSource buffers, Style style) {
        BakedArmature baked = frame.armature();
        ArmatureMesh.Group[] groups = baked.mesh().groups();
        // Returns before the push, so an empty draw leaves the pose stack untouched.
        if (groups.length == 0 && frame.props().isEmpty()) return;

        // Must be paired with the pop at the end, which every path after this push reaches.
        pose.m_85836_();
        Poses.mulPose(pose, modelTransform(baked));

        for (int i = 0; i < groups.length; i++) {
            ArmatureMesh.Group group = groups[i];
            ArmatureModelAdapter adapter = ArmatureModelAdapter.forGroup(i);

            // A substitution that returns null for a slot falls back to the armature's own
            // texture.
            ResourceLocation texture = style.texture != null ? style.texture.apply(group.texture()) : null;
            if (texture == null) texture = baked.texture(group.texture());

            // Outline and ghost take precedence over the material's own render type.
            RenderType type;
            if (style.outlineOnly) type = RenderType.m_110491_(texture);
            else if (style.ghost) type = RenderType.m_110467_(texture);
            // Translucency applies only to lit materials; unlit ones keep their own render type.
            else if (style.translucent && group.material().lit()) type = RenderType.m_110473_(texture);
            else type = group.material().renderType(texture);

            // Unlit materials ignore the style's light and always draw full-bright.
            int light = group.material().lit() ? style.light : 0xF000F0;
            // Poses the adapter from this frame before each group's passes.
            adapter.setupAnim(frame);
            // The outline colour replaces the body colour only in outline-only mode, and only when
            // it is set.
            int body = style.outlineOnly && style.outlineColor != 0 ? style.outlineColor : style.color;
            adapter.renderToBuffer(pose, buffers.m_6299_(type), light, style.overlay, body);

            // Glow textures draw as a second, full-bright pass, scaled by the glow strength.
            if (!style.outlineOnly) {
                ResourceLocation glow = baked.glowTexture(group.texture());
                if (glow != null && style.glow > 0F) {
                    // Below full strength, the RGB is scaled and the alpha is kept: 0.5 on
                    // 0xFFFFFFFF gives 0xFF7F7F7F.
                    int color = style.glow >= 1F ? style.color : scaleRgb(style.color, style.glow);
                    adapter.renderToBuffer(pose, buffers.m_6299_(RenderType.m_110488_(glow)),
                            0xF000F0, style.overlay, color);
                }

                // Foil re-draws the group with the glint.
                if (style.foil) {
                    // The glint pass uses the group's light and an untinted white colour.
                    adapter.renderToBuffer(pose, buffers.m_6299_(RenderType.m_110496_()), light, style.overlay, 0xFFFFFFFF);
                }
            }
        }

        // Props ride the same transform, attached to a point's joint; outline-only draws skip them.
        if (!style.outlineOnly) {
            for (ObjProp prop : frame.props()) submitProp(frame, prop, pose, buffers, style);
        }
        pose.m_85849_();
    }

    private static void submitProp(ArmatureFrame frame, ObjProp prop, PoseStack pose,
                                   MultiBufferSource buffers, Style style) {
        int joint = frame.pointJoint(prop.point());
        Matrix4f matrix = frame.pointMatrix(prop.point());
        // Props whose point has no joint, no matrix or a hidden joint are not drawn.
        if (joint < 0 || matrix == null || !frame.visible(joint)) return;

        ObjModel model = ObjModels.get(prop.model());
        if (model.isEmpty()) return;

        pose.m_85836_();
        Poses.mulPose(pose, matrix);

        // Back to block units for the model; the prop offset is given in pixels.
        pose.m_85841_(16F, 16F, 16F);
        pose.m_252880_(prop.offset().x() / 16F, prop.offset().y() / 16F, prop.offset().z() / 16F);
        // 0.017453292 is π/180, converting the degree angles to radians; the angles are passed in
        // Z, Y, X order.
        pose.m_252781_(new Quaternionf().rotationZYX(
                prop.rotation().z() * 0.017453292F,
                prop.rotation().y() * 0.017453292F,
                prop.rotation().x() * 0.017453292F));
        pose.m_85841_(prop.scale(), prop.scale(), prop.scale());

        RenderType type = style.ghost
                ? RenderType.m_110467_(prop.texture())
                : prop.material().renderType(prop.texture());

        // A glowing joint overrides the prop's material, so the prop brightens with its joint.
        int light = !frame.glows(joint) && prop.material().lit() ? style.light : 0xF000F0;
        // A white tint leaves the style colour as it is; any other tint is combined with it.
        int tint = frame.tint(joint);
        int color = tint == 0xFFFFFFFF ? style.color : FastColor.ARGB32.m_13657_(style.color, tint);

        if (prop.part() != null) {
            // A part missing from the model is skipped.
            ObjModel.Part part = model.part(prop.part());
            if (part != null) part.submit(pose, buffers, type, light, style.overlay, color);
        } else {
            model.submit(pose, buffers, type, light, style.overlay, color);
        }

        pose.m_85849_();
    }

    /** Scale a colour's RGB for light strength, keeping its alpha. */
    private static int scaleRgb(int argb, float scale) {
        // Each channel is truncated to an int: 255 × 0.5 becomes 127.
        return FastColor.ARGB32.m_13660_(
                FastColor.ARGB32.m_13655_(argb),
                (int) (FastColor.ARGB32.m_13665_(argb) * scale),
                (int) (FastColor.ARGB32.m_13667_(argb) * scale),
                (int) (FastColor.ARGB32.m_13669_(argb) * scale));
    }
}
