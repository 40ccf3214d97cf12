/*
 * Drives animation of entities that use a registered vanilla model onto that model's ModelParts.
 * extract runs first each frame: it updates the entity's animator and any attachment animators,
 * then stores the result as a VanillaState on the entity. transformRoot and afterPose read that
 * state, the first moving the whole model by the root joint and the second writing joint values
 * onto parts after vanilla posing. Hides and bends are recorded in a per-model Touch, and
 * beforePose undoes them at the next posing. VALUES and TURN are shared static scratch objects
 * that each call overwrites, so calls must not interleave.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.ArmaturePose;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.api.client.armature.render.ArmatureMobRenderer;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.OverlapRule;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaAttachment;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModel;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaPose;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.lannetra.coolcatcanvas.internal.integration.sharedpose.PlayerPoseOverlap;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Internal worker for vanilla model animation. It updates the animators of entities with a registered
 * vanilla model, applies their joint values to the model's ModelParts after vanilla posing, and undoes
 * those changes before the next posing.
 */
public final class VanillaArmatures {

    /**
     * Attachment animators per entity, weakly keyed.
     */
    private static final Map<LivingEntity, Animator[]> ATTACHED = new MapMaker().weakKeys().makeMap();
    /**
     * A weakly-held Model-keyed map keeps the touched state so the cleanup can reach it across frames.
     */
    private static final Map<Model, Touch> TOUCHED = new WeakHashMap<>();
    /**
     * Shared empty arrays for models without attachments, so no allocation happens per frame in
     * that case.
     */
    private static final ArmatureFrame[] NO_FRAMES = new ArmatureFrame[0];
    private static final ResourceLocation[] NO_TEXTURES = new ResourceLocation[0];
    /**
     * Added to the root's Y offset before dividing by 16, giving 0.75 blocks. The later translate
     * by -0.75 undoes it, so rotation and scale pivot about that point.
     */
    private static final float ROOT_PIVOT = 12.0F;
    /**
     * Scratch buffer filled by pose.read. apply uses 0-2 as rotation, 3-5 as offset, 6-8 as scale,
     * 9-10 as bend amount and direction, 12-13 as rotation and position blend toward rest, and 16
     * as hide.
     */
    private static final float[] VALUES = new float[ArmaturePose.VALUES];
    private static final Quaternionf TURN = new Quaternionf();
    /**
     * Pairs of a base part and the overlay layer that followLayers makes copy it.
     */
    private static final String[][] LAYERS = {
            {"head", "hat"}, {"body", "jacket"},
            {"rightarm", "rightsleeve"}, {"leftarm", "leftsleeve"},
            {"rightleg", "rightpants"}, {"leftleg", "leftpants"}
    };

    private VanillaArmatures() {
    }

    /**
     * Triggers static initialization of this class.
     */
    public static void init() {
        // The overlap rule is registered only when that mod is present; otherwise no overlaps come
        // from it.
        if (Platform.isModLoaded("player_animation_library")) {
            VanillaModels.registerOverlap(new PlayerPoseOverlap());
        }
    }

    /**
     * Updates the entity's animator and attachments and stores the resulting state on the entity.
     * Clears the state when the renderer is an armature renderer or no vanilla model applies.
     */
    public static void extract(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, float partialTick) {
        // The cast requires every entity passed here to implement VanillaStateHolder.
        VanillaStateHolder holder = (VanillaStateHolder) entity;
        // State is cleared first so that every early return leaves no stale state from an earlier
        // frame.
        holder.coolcatlib$setVanilla(null);
        if (renderer instanceof ArmatureMobRenderer) return;

        VanillaModel model = VanillaModels.find(entity.getType());
        if (model == null || !model.test(entity)) return;

        double clock = GameClock.seconds();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // World placement uses interpolated position, then yaw of 180 minus body rotation, then
        // entity scale. For example, a body rotation of 90 yields a 90 degree turn about Y.
        Matrix4f placement = new Matrix4f()
                .translation((float) Mth.lerp(partialTick, entity.xo, entity.getX()),
                        (float) Mth.lerp(partialTick, entity.yo, entity.getY()),
                        (float) Mth.lerp(partialTick, entity.zo, entity.getZ()))
                .rotateY((180.0F - bodyRot) * Mth.DEG_TO_RAD)
                .scale(entity.getScale());

        Animator animator = animator(entity, model);
        // The copy is scaled by 0.0625 (1/16), so the animator works in model pixel units while
        // placement stays in blocks.
        animator.update(clock, partialTick, new Matrix4f(placement).scale(0.0625F));

        List<VanillaAttachment> attachments = model.attachments();
        ArmatureFrame[] frames = NO_FRAMES;
        ResourceLocation[] textures = NO_TEXTURES;

        if (!attachments.isEmpty()) {
            frames = new ArmatureFrame[attachments.size()];
            textures = new ResourceLocation[attachments.size()];
            Animator[] worn = ATTACHED.get(entity);
            // Resizing keeps existing animators by index. copyOf truncates the array or pads it
            // with nulls when the attachment count changes.
            if (worn == null || worn.length != attachments.size()) {
                worn = worn == null ? new Animator[attachments.size()] : Arrays.copyOf(worn, attachments.size());
                ATTACHED.put(entity, worn);
            }

            ModelParts parts = ModelParts.of(renderer.getModel());
            for (int i = 0; i < attachments.size(); i++) {
                VanillaAttachment attachment = attachments.get(i);
                Vector3f pivot = parts.restPivot(attachment.part());
                // A skipped attachment leaves frames[i] and textures[i] null but keeps its
                // animator in worn[i].
                if (pivot == null || !attachment.test(entity)) continue;

                // A new animator, with the attachment's setups run on it, is made only when none
                // exists or the attachment's armature changed.
                if (worn[i] == null || !worn[i].armature().equals(attachment.armature())) {
                    Animator created = new Animator(attachment.armature(), entity);
                    attachment.setups().forEach(setup -> setup.accept(created));
                    worn[i] = created;
                }

                BakedArmature armature = attachment.armature().get();
                // The rest pivot in pixels becomes a block offset with X and Y negated. For
                // example, pivot (0, 12, 0) gives a translation of (0, 1.501 - 0.75 = 0.751, 0).
                Matrix4f modelToWorld = new Matrix4f(placement).translate(
                        -pivot.x / 16.0F,
                        1.501F - pivot.y / 16.0F,
                        pivot.z / 16.0F);
                attachment.transform(modelToWorld).mul(ArmatureDraw.modelTransform(armature));
                frames[i] = worn[i].update(clock, partialTick, modelToWorld);
                textures[i] = attachment.texture(entity);
            }
        }

        // Mirroring applies only when the model opts in and the entity's main arm is the left one.
        boolean mirrored = model.mirrorsLeftHanded() && entity.getMainArm() == HumanoidArm.LEFT;
        holder.coolcatlib$setVanilla(new VanillaState(model, animator, frames, textures, mirrored));
    }

    @Nullable
    public static Animator animator(LivingEntity entity) {
        // Returns null when no vanilla model is registered for the entity's type.
        VanillaModel model = VanillaModels.find(entity.getType());
        return model == null ? null : animator(entity, model);
    }

    /**
     * Returns the entity's animator for the model's animations, running the model's setups on a new one.
     */
    private static Animator animator(LivingEntity entity, VanillaModel model) {
        // Armature.NONE stands in when the model has no animations, so an animator always exists.
        Armature source = model.animations() != null ? model.animations() : Armature.NONE;
        return ArmatureInstances.get(entity, source, instance -> model.setups().forEach(setup -> setup.accept(instance)));
    }

    public static List<Animator> attachments(Object owner) {
        // Only living entities have attachment animators. Null slots, from attachments never
        // created, are left out of the list.
        Animator[] worn = owner instanceof LivingEntity living ? ATTACHED.get(living) : null;
        if (worn == null) return List.of();

        List<Animator> out = new ArrayList<>(worn.length);
        for (Animator animator : worn) {
            if (animator != null) out.add(animator);
        }
        return out;
    }

    /**
     * Applies the root joint's offset, rotation and scale to the whole model.
     */
    public static void transformRoot(LivingEntity entity, PoseStack poseStack) {
        VanillaState vanilla = ((VanillaStateHolder) entity).coolcatlib$vanilla();
        // Nothing is moved when extract stored no state or any overlap asks to skip drawing.
        if (vanilla == null || VanillaState.skipped(entity)) return;
        ArmaturePose pose = vanilla.animator().pose();
        if (pose == null || pose.armature().jointCount() == 0) return;
        BakedArmature armature = pose.armature();
        // A negative index means the armature has no suitable root joint, and the pose stack is
        // left unchanged.
        int root = rootJoint(armature, vanilla.model().usesTorsoJointNames());
        if (root < 0) return;

        pose.read(root, VALUES);
        float mirror = vanilla.mirrored() ? -1.0F : 1.0F;
        // The root transform is applied in a frame flipped on X and Y, and the last line flips
        // back.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // Mirroring negates the X offset here and the Y and Z rotations below, matching a
        // left-right reflection.
        poseStack.translate(VALUES[3] * mirror / 16.0F, (VALUES[4] + ROOT_PIVOT) / 16.0F, VALUES[5] / 16.0F);
        // Rotation order is Z, then Y, then X, from joint values 2, 1 and 0.
        poseStack.mulPose(TURN.rotationZYX(VALUES[2] * mirror, VALUES[1] * mirror, VALUES[0]));
        poseStack.scale(VALUES[6], VALUES[7], VALUES[8]);
        poseStack.translate(0.0F, -0.75F, 0.0F);

        poseStack.scale(-1.0F, -1.0F, 1.0F);
    }

    /** Root joint indices, computed once per baked armature. */
    private static final Map<BakedArmature, int[]> ROOTS = new WeakHashMap<>();

    /**
     * Computes, once per armature, the index of the first "root" joint (plain mode) and of the
     * first "root" or "body" joint (torso mode). For joints [body, root], plain is 1 and torso is
     * 0. With no root joint, plain is -1.
     */
    private static int rootJoint(BakedArmature armature, boolean torsoJointNames) {
        int[] roots = ROOTS.computeIfAbsent(armature, target -> {
            int plain = -1;
            int torso = -1;
            for (int j = 0; j < target.jointCount(); j++) {
                String name = ModelParts.normalize(target.joint(j).name());
                if (name.equals("root")) {
                    if (plain < 0) plain = j;
                    if (torso < 0) torso = j;
                } else if (name.equals("body") && torso < 0) {
                    torso = j;
                }
            }
            return new int[]{plain, torso};
        });
        return roots[torsoJointNames ? 1 : 0];
    }

    /**
     * Undoes the previous frame's changes to the model before it is posed.
     */
    public static void beforePose(Model model) {
        // Only a Touch made active by afterPose is undone, and it is deactivated first so each
        // change is undone once.
        Touch touch = TOUCHED.get(model);
        if (touch == null || !touch.active) return;

        touch.active = false;
        // The parts are reset before restore clears bends and visibility, so both pose values and
        // extra state go back.
        ModelParts.of(model).resetPose();
        touch.restore();
    }

    /**
     * Applies the animated joints and pose modifiers to the model after vanilla posing.
     */
    public static void afterPose(Model model, Object entity) {
        // The entity must be both a state holder and living; any other owner leaves the model as
        // vanilla posed it.
        if (!(entity instanceof VanillaStateHolder holder) || !(entity instanceof LivingEntity living)) {
            return;
        }

        VanillaState vanilla = holder.coolcatlib$vanilla();
        if (vanilla == null || VanillaState.skipped(living)) {
            return;
        }

        ModelParts parts = ModelParts.of(model);
        // One Touch per model, marked active even when no joints apply, so modifiers and layer
        // changes are undone too.
        Touch touch = TOUCHED.computeIfAbsent(model, key -> new Touch());
        touch.active = true;

        ArmaturePose pose = vanilla.animator().pose();
        if (pose != null && pose.armature().jointCount() > 0) {
            VanillaModel settings = vanilla.model();
            ModelParts.Binding binding =
                    parts.binding(pose.armature(), settings.usesTorsoJointNames());
            boolean mirrored = vanilla.mirrored();
            // When mirrored, the binding's mirrored arrays are used, so joint index j maps to the
            // opposite-side part.
            ModelPart[] targets = mirrored ? binding.mirrored : binding.parts;
            String[] names = mirrored ? binding.mirroredNames : binding.names;
            OverlapRule policy = settings.overlapRule();
            // OVERRIDE ignores other animations. Other rules fetch the overlapping part names,
            // which are computed once per state.
            Set<String> external = policy == OverlapRule.OVERRIDE
                    ? Set.of() : vanilla.overlappingParts(living);

            for (int j = 0; j < targets.length; j++) {
                ModelPart part = targets[j];
                if (part == null) continue;

                pose.read(j, VALUES);
                // YIELD leaves overlapped parts untouched. Other rules zero values 12, 13 and 15,
                // so apply keeps the current pose instead of blending it toward rest and adds the
                // joint on top.
                if (!external.isEmpty() && external.contains(names[j])) {
                    if (policy == OverlapRule.YIELD) {
                        continue;
                    }

                    VALUES[12] = 0.0F;
                    VALUES[13] = 0.0F;
                    VALUES[15] = 0.0F;
                }

                // Mirroring negates Y and Z rotation, X offset and bend direction.
                if (mirrored) {
                    VALUES[1] = -VALUES[1];
                    VALUES[2] = -VALUES[2];
                    VALUES[3] = -VALUES[3];
                    VALUES[10] = -VALUES[10];
                }

                apply(part, VALUES, touch);
            }
        }

        List<VanillaPose.Modifier> modifiers = vanilla.model().modifiers();
        if (!modifiers.isEmpty()) {
            // Modifiers run after the joints, so they see and adjust the animated pose.
            Posing posing = new Posing(parts, touch, living);
            for (VanillaPose.Modifier modifier : modifiers) {
                modifier.modify(posing, vanilla.animator().context());
            }
        }

        // Layers are synced last so overlays copy the final pose of their base parts.
        followLayers(parts, touch);
    }

    private static void followLayers(ModelParts parts, Touch touch) {
        for (String[] pair : LAYERS) {
            ModelPart part = parts.part(pair[0]);
            ModelPart layer = parts.part(pair[1]);
            if (part == null || layer == null) continue;

            // copyFrom carries the pose. Bend is copied separately and recorded in bent so restore
            // clears it, and a hidden base part hides its layer.
            layer.copyFrom(part);
            BendablePart bend = BendablePart.of(part);
            if (bend.coolcatlib$bendAmount() != 0.0F) {
                BendablePart.of(layer).coolcatlib$setBend(
                        bend.coolcatlib$bendAmount(),
                        bend.coolcatlib$bendDirection(),
                        bend.coolcatlib$bendStart(),
                        bend.coolcatlib$bendEnd());
                touch.bent.add(layer);
            }
            if (!part.visible) touch.hide(layer);
        }
    }

    /**
     * Rotation and position are first blended toward the rest pose by the blend weights, then the
     * joint values are added. With cr = 1 the rotation becomes rest minus v[0] on X; with cr = 0.5
     * it starts halfway. X and Y are subtracted and Z added, and scale multiplies the current
     * scale.
     */
    private static void apply(ModelPart part, float[] v, Touch touch) {
        PartPose rest = part.getInitialPose();
        float cr = v[12];
        float cp = v[13];

        if (cr > 0.0F) {
            part.xRot = Mth.lerp(cr, part.xRot, rest.xRot);
            part.yRot = Mth.lerp(cr, part.yRot, rest.yRot);
            part.zRot = Mth.lerp(cr, part.zRot, rest.zRot);
        }
        part.xRot -= v[0];
        part.yRot -= v[1];
        part.zRot += v[2];

        if (cp > 0.0F) {
            part.x = Mth.lerp(cp, part.x, rest.x);
            part.y = Mth.lerp(cp, part.y, rest.y);
            part.z = Mth.lerp(cp, part.z, rest.z);
        }
        part.x -= v[3];
        part.y -= v[4];
        part.z += v[5];

        part.xScale *= v[6];
        part.yScale *= v[7];
        part.zScale *= v[8];

        if (v[9] != 0.0F) touch.bend(part, v[9], v[10]);
        if (v[16] > 0.0F) touch.hide(part);
    }

    /**
     * Record of what was modified this frame, so beforePose can undo it.
     */
    static final class Touch {

        private ModelPart[] parts = new ModelPart[4];
        private boolean[] wasVisible = new boolean[4];
        private int count;
        private final List<ModelPart> bent = new ArrayList<>();
        boolean active;

        /** Bends the part within its bend zone, if it has one. */
        void bend(ModelPart part, float amount, float direction) {
            // The zone holds a start and end, and bending happens only when end is greater than
            // start.
            float[] zone = LimbBend.zone(part);

            if (zone[1] > zone[0]) {
                LimbBend.bendTree(part, amount, direction, zone[0], zone[1], bent);
            }
        }

        /** Hides a visible part and remembers it for restoring. */
        void hide(ModelPart part) {
            // Already hidden parts are not recorded, so restore only makes visible the parts this
            // Touch hid.
            if (!part.visible) return;

            if (count == parts.length) {
                parts = Arrays.copyOf(parts, count * 2);
                wasVisible = Arrays.copyOf(wasVisible, count * 2);
            }
            parts[count] = part;
            wasVisible[count++] = true;
            part.visible = false;
        }

        /** Clears the bends and restores the visibility of the recorded parts. */
        void restore() {
            for (int i = 0; i < bent.size(); i++) {
                // Bends are reset to all zeros on each recorded part.
                BendablePart.of(bent.get(i)).coolcatlib$setBend(0, 0, 0, 0);
            }
            bent.clear();
            for (int i = 0; i < count ; i++) {
                parts[i].visible = wasVisible[i];
                // Slots are nulled so the Touch keeps no references to parts between frames.
                parts[i] = null;
            }
            count = 0;
        }

    }

    /**
     * VanillaPose view handed to modifiers. Angles come in degrees and become radians, and a
     * missing part name is ignored. setRotation is relative to the rest pose, translate subtracts
     * Y, and bend adds to the part's current bend amount.
     */
    private record Posing(ModelParts parts, Touch touch, LivingEntity entity) implements VanillaPose {

        @Nullable
        @Override
        public ModelPart part(String name) {
            return parts.part(name);
        }

        @Override
        public VanillaPose rotate(String name, float x, float y, float z) {
            ModelPart part = parts.part(name);

            if (part != null) {
                part.xRot += x * Mth.DEG_TO_RAD;
                part.yRot += y * Mth.DEG_TO_RAD;
                part.zRot += z * Mth.DEG_TO_RAD;
            }
            return this;
        }

        @Override
        public VanillaPose setRotation(String name, float x, float y, float z) {
            ModelPart part = parts.part(name);

            if (part != null) {
                PartPose rest = part.getInitialPose();
                part.xRot = rest.xRot + (x * Mth.DEG_TO_RAD);
                part.yRot = rest.yRot + (y * Mth.DEG_TO_RAD);
                part.zRot = rest.zRot + (z * Mth.DEG_TO_RAD);
            }
            return this;
        }

        @Override
        public VanillaPose translate(String name, float x, float y, float z) {
            ModelPart part = parts.part(name);

            if (part != null) {
                part.x += x;
                part.y -= y;
                part.z += z;
            }
            return this;
        }

        @Override
        public VanillaPose scale(String name, float x, float y, float z) {
            ModelPart part = parts.part(name);

            if (part != null) {
                part.xScale *= x;
                part.yScale *= y;
                part.zScale *= z;
            }
            return this;
        }

        @Override
        public VanillaPose bend(String name, float degrees, float direction) {
            ModelPart part = parts.part(name);

            if (part != null) {
                touch.bend(part,
                        BendablePart.of(part).coolcatlib$bendAmount() + degrees * Mth.DEG_TO_RAD,
                        direction * Mth.DEG_TO_RAD);
            }
            return this;
        }

        @Override
        public VanillaPose hide(String name) {
            ModelPart part = parts.part(name);

            if (part != null) {
                touch.hide(part);
            }

            return this;
        }

    }

    @Nullable
    static List<ModelPart> path(Model model, String part) {
        return ModelParts.of(model).path(part);
    }

}
