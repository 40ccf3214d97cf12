/*
 * Draws a posed ArmatureFrame into vertex buffers. submit pushes the pose stack and applies the
 * armature's scale and offset. It renders each mesh group with a render type chosen from the
 * Style, then draws any attached OBJ props on their point matrices and pops the stack. Style is
 * changed only by copying: every option method after lit returns a fresh copy, so a shared base
 * Style is never altered. Glow and foil are extra draws over the same group.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.function.IntFunction;

import net.lannetra.coolcatcanvas.api.client.model.ObjModel;
import net.lannetra.coolcatcanvas.api.client.model.ObjModels;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureModelAdapter;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5253;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ArmatureDraw {
    private ArmatureDraw() {
    }

    public static Matrix4f modelTransform(BakedArmature armature) {
        // Divides scale by 16, then translates after scaling, so the offset is scaled too; scale 8
        // gives 0.5, and an offset of 4 then moves 2 in the outer space.
        float scale = armature.scale() / 16f;
        return new Matrix4f().scale(scale)
                .translate(armature.offset().x(), armature.offset().y(), armature.offset().z());
    }

    public static final class Style {
        /**
         * Defaults are full-bright light 0xF000F0, overlay field_21444, opaque white and glow 1.
         * An outlineColor of 0 means the normal color is used in outline mode.
         */
        private int light = 0xF000F0, overlay = class_4608.field_21444, color = 0xFFFFFFFF;
        private int outlineColor;
        private boolean ghost, translucent, outlineOnly, foil;
        private float glow = 1f;
        @Nullable private IntFunction<@Nullable class_2960> texture;

        private Style() {
        }

        /**
         * The only way to create a Style; every other option keeps its default until it is set.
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

        public Style outline(int color) {
            Style s = copy();
            s.outlineColor = color;
            return s;
        }

        public Style ghost() {
            Style s = copy();
            s.ghost = true;
            return s;
        }

        public Style translucent() {
            Style s = copy();
            s.translucent = true;
            return s;
        }

        public Style outlineOnly() {
            Style s = copy();
            s.outlineOnly = true;
            return s;
        }

        public Style glow(float strength) {
            Style s = copy();
            // Clamped to 0..1, so 1.5 becomes 1 and -2 becomes 0. A value of 0 turns the glow pass
            // off in submit.
            s.glow = Math.max(0f, Math.min(1f, strength));
            return s;
        }

        public Style foil(boolean foil) {
            Style s = copy();
            s.foil = foil;
            return s;
        }

        /**
         * Maps a group's texture index to an override id; a null function or a null result keeps
         * the armature's own texture.
         */
        public Style texture(@Nullable IntFunction<@Nullable class_2960> texture) {
            Style s = copy();
            s.texture = texture;
            return s;
        }

        /**
         * Must copy every field, or a field left out would reset to its default on each chained
         * call.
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
    }

    public static void submit(ArmatureFrame frame, class_4587 poseStack,
                              class_4597 buffers, Style style) {
        BakedArmature armature = frame.armature();
        ArmatureMesh.Group[] groups = armature.mesh().groups();
        // Nothing to draw, so the push and pop are skipped entirely.
        if (groups.length == 0 && frame.props().isEmpty()) return;

        poseStack.method_22903();
        // Applied once for all groups and props, so props inherit the armature scale and offset.
        poseStack.method_34425(modelTransform(armature));

        for (int i = 0; i < groups.length; i++) {
            ArmatureMesh.Group group = groups[i];
            ArmatureModelAdapter model = ArmatureModelAdapter.forGroup(i);

            class_2960 texture = style.texture != null ? style.texture.apply(group.texture()) : null;
            if (texture == null) texture = armature.texture(group.texture());
            class_1921 type;
            // Precedence runs outlineOnly, then ghost, then translucent (only for lit materials),
            // then the material's own type; a style with both ghost and outlineOnly still uses
            // method_23287.
            if (style.outlineOnly) {
                type = class_1921.method_23287(texture);
            } else if (style.ghost) {
                type = class_1921.method_29379(texture);
            } else if (style.translucent && group.material().lit()) {
                type = class_1921.method_23580(texture);
            } else {
                type = group.material().renderType(texture);
            }
            // Unlit materials ignore the style light and use full-bright 0xF000F0.
            int light = group.material().lit() ? style.light : 0xF000F0;

            // Runs before the draw calls so the adapter reads this frame's pose.
            model.setupAnim(frame);
            model.method_2828(poseStack, buffers.getBuffer(type), light, style.overlay,
                    style.outlineOnly && style.outlineColor != 0 ? style.outlineColor : style.color);

            if (!style.outlineOnly) {
                class_2960 glow = armature.glowTexture(group.texture());
                if (glow != null && style.glow > 0f) {
                    // Below full strength, scaleRgb keeps the method_27762 component and
                    // multiplies the other three by glow, truncating; a component of 255 at 0.5
                    // becomes 127.
                    int tint = style.glow >= 1f ? style.color : scaleRgb(style.color, style.glow);
                    // The glow pass is always full-bright, whatever the style light.
                    model.method_2828(poseStack, buffers.getBuffer(class_1921.method_23026(glow)), 0xF000F0,
                            style.overlay, tint);
                }
                // The foil pass uses a plain white tint with the group's light.
                if (style.foil) model.method_2828(poseStack, buffers.getBuffer(class_1921.method_23591()), light,
                        style.overlay, 0xFFFFFFFF);
            }
        }

        if (!style.outlineOnly) {
            // Props are skipped in outline mode.
            for (ObjProp prop : frame.props()) submitProp(frame, prop, poseStack, buffers, style);
        }
        poseStack.method_22909();
    }

    private static void submitProp(ArmatureFrame frame, ObjProp prop,
                                   class_4587 poseStack, class_4597 buffers, Style style) {
        int joint = frame.pointJoint(prop.point());
        Matrix4f point = frame.pointMatrix(prop.point());
        // Needs both a joint index and a point matrix; an unknown name or a hidden joint draws
        // nothing.
        if (joint < 0 || point == null || !frame.visible(joint)) return;

        ObjModel model = ObjModels.get(prop.model());
        if (model.isEmpty()) return;

        poseStack.method_22903();
        poseStack.method_34425(point);

        // After the 16x scale the offset is divided by 16, which keeps it in the point matrix's
        // units: an offset of 8 becomes 0.5, and 0.5 times 16 is 8.
        poseStack.method_22905(16.0F, 16.0F, 16.0F);
        poseStack.method_46416(
                prop.offset().x() / 16.0F,
                prop.offset().y() / 16.0F,
                prop.offset().z() / 16.0F);
        // Converts degrees to radians (pi/180) and applies them in Z, Y, X order.
        poseStack.method_22907(new Quaternionf().rotationZYX(
                prop.rotation().z() * 0.017453292F,
                prop.rotation().y() * 0.017453292F,
                prop.rotation().x() * 0.017453292F));
        poseStack.method_22905(prop.scale(), prop.scale(), prop.scale());

        // Ghost overrides the prop material; the outline and translucent settings do not affect
        // props.
        class_1921 type = style.ghost ? class_1921.method_29379(prop.texture())
                                      : prop.material().renderType(prop.texture());
        // Full-bright when the joint glows or the material is unlit.
        int light = !frame.glows(joint) && prop.material().lit() ? style.light : 0xF000F0;

        int tint = frame.tint(joint);
        // A joint tint of 0xFFFFFFFF means no tint and leaves the style color as it is; any other
        // tint is combined with it through method_27763.
        int color = tint == 0xFFFFFFFF ? style.color : class_5253.class_5254.method_27763(style.color, tint);
        // A part name the model lacks draws nothing; with no part name the whole model is drawn.
        if (prop.part() != null) {
            ObjModel.Part part = model.part(prop.part());
            if (part != null) part.submit(poseStack, buffers, type, light, style.overlay, color);
        } else {
            model.submit(poseStack, buffers, type, light, style.overlay, color);
        }
        poseStack.method_22909();
    }

    private static int scaleRgb(int argb, float scale) {
        return class_5253.class_5254.method_27764(class_5253.class_5254.method_27762(argb),
                (int) (class_5253.class_5254.method_27765(argb) * scale),
                (int) (class_5253.class_5254.method_27766(argb) * scale),
                (int) (class_5253.class_5254.method_27767(argb) * scale));
    }
}
