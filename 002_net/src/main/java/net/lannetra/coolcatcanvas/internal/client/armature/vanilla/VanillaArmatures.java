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
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The engine behind every vanilla model armature - a rig layered on a living
 * entity's model. The body is the model's own part tree; the animation is an
 * armature pose written onto the posed parts.
 *
 * <p>{@link #extract} stores the entity's animator and its attachments' frames
 * in the render state; {@link #transformRoot} applies the root joint to the
 * whole body; {@link #beforePose} and {@link #afterPose} unwind and write the
 * per-part pose.
 *
 * <p>Rotations subtract or add per axis, positions translate, scales multiply.
 * For a left-handed entity on a model that mirrors, the mirror bones are driven
 * and the pose's angles and x translation are negated.
 */
public final class VanillaArmatures {
    /** Per entity: the live animators of its model's attachments. */
    private static final Map<LivingEntity, Animator[]> ATTACHED = new MapMaker().weakKeys().makeMap();
    private static final Map<Model<?>, Touch> TOUCHED = new WeakHashMap<>();

    private static final ArmatureFrame[] NO_FRAMES = new ArmatureFrame[0];
    private static final ResourceLocation[] NO_TEXTURES = new ResourceLocation[0];

    /** Vertical offset, in model pixels, added to the root joint's translation. */
    private static final float ROOT_PIVOT = 12f;

    /** Reused extraction output - one render thread, no per-frame garbage. */
    private static final float[] VALUES = new float[17];
    private static final Quaternionf TURN = new Quaternionf();

    private VanillaArmatures() {}

    public static void init() {
        if (Platform.isModLoaded("player_animation_library")) {
            VanillaModels.registerOverlap(new PlayerPoseOverlap());
        }
    }

    // =================================================================== extract

    public static void extract(
            LivingEntityRenderer<?, ?, ?> renderer, LivingEntity entity,
            LivingEntityRenderState state, float partialTick
    ) {
        VanillaStateHolder state$ = (VanillaStateHolder) state;
        // Reset first: render states are reused, so a frame that extracts nothing
        // must not present the previous one's armature.
        state$.coolcatlib$setVanilla(null);
        // A canvas-mounted renderer draws its own model; no vanilla rig under it.
        if (renderer instanceof ArmatureMobRenderer) return;
        VanillaModel model = VanillaModels.find(entity.getType());
        if (model == null || !model.test(entity)) return;

        double clock = GameClock.seconds();
        // Entity-local to world, in block units.
        Matrix4f placement = new Matrix4f()
                .translation((float) state.x, (float) state.y, (float) state.z)
                .rotateY((180f - state.bodyRot) * Mth.DEG_TO_RAD)
                .scale(state.scale);

        Animator animator = animator(entity, model);
        // The body animator works in model pixels.
        animator.update(clock, partialTick, new Matrix4f(placement).scale(1 / 16f));

        List<VanillaAttachment> attachments = model.attachments();
        ArmatureFrame[] frames = NO_FRAMES;
        ResourceLocation[] textures = NO_TEXTURES;
        if (!attachments.isEmpty()) {
            frames = new ArmatureFrame[attachments.size()];
            textures = new ResourceLocation[attachments.size()];
            Animator[] worn = ATTACHED.get(entity);
            if (worn == null || worn.length != attachments.size()) {
                ATTACHED.put(entity, worn = worn == null
                        ? new Animator[attachments.size()] : Arrays.copyOf(worn, attachments.size()));
            }

            ModelParts parts = ModelParts.of(renderer.getModel());
            for (int i = 0; i < attachments.size(); i++) {
                VanillaAttachment attachment = attachments.get(i);
                // Resolve first: a part missing from the model yields no frame.
                Vector3f pivot = parts.restPivot(attachment.part());
                if (pivot == null || !attachment.test(entity)) continue;
                if (worn[i] == null || !worn[i].armature().equals(attachment.armature())) {
                    Animator created = new Animator(attachment.armature(), entity);
                    attachment.setups().forEach(setup -> setup.accept(created));
                    worn[i] = created;
                }

                BakedArmature armature = attachment.armature().get();
                Matrix4f modelToWorld = new Matrix4f(placement)
                        .translate(-pivot.x / 16f, 1.501f - pivot.y / 16f, pivot.z / 16f);
                // Compose the attachment's own transform and the armature's model transform.
                attachment.transform(modelToWorld).mul(ArmatureDraw.modelTransform(armature));
                frames[i] = worn[i].update(clock, partialTick, modelToWorld);
                textures[i] = attachment.texture(entity);
            }
        }
        boolean mirrored = model.mirrorsLeftHanded() && entity.getMainArm() == HumanoidArm.LEFT;
        state$.coolcatlib$setVanilla(new VanillaState(model, animator, frames, textures, mirrored));
    }

    /** The entity's body animator, or null when its type has no vanilla model armature. */
    @Nullable
    public static Animator animator(LivingEntity entity) {
        VanillaModel model = VanillaModels.find(entity.getType());
        return model == null ? null : animator(entity, model);
    }

    private static Animator animator(LivingEntity entity, VanillaModel model) {
        Armature source = model.animations() != null ? model.animations() : Armature.NONE;
        return ArmatureInstances.get(entity, source, a -> model.setups().forEach(setup -> setup.accept(a)));
    }

    /** The owner's live attachment animators, or an empty list. */
    public static List<Animator> attachments(Object owner) {
        Animator[] worn = owner instanceof LivingEntity living ? ATTACHED.get(living) : null;
        if (worn == null) return List.of();
        List<Animator> out = new ArrayList<>(worn.length);
        for (Animator animator : worn) if (animator != null) out.add(animator);
        return out;
    }

    // ============================================================== root transform

    /** The whole body follows the pose's root joint. */
    public static void transformRoot(LivingEntityRenderState state, PoseStack poseStack) {
        VanillaState vanilla = ((VanillaStateHolder) state).coolcatlib$vanilla();
        if (vanilla == null || VanillaState.skipped(state)) return;
        ArmaturePose pose = vanilla.animator().pose();
        if (pose == null || pose.armature().jointCount() == 0) return;
        BakedArmature armature = pose.armature();
        int root = rootJoint(armature, vanilla.model().usesTorsoJointNames());
        if (root < 0) return;
        pose.read(root, VALUES);
        float mirror = vanilla.mirrored() ? -1f : 1f;
        // Into the armature's +Y up frame; flipped back at the end.
        poseStack.scale(-1f, -1f, 1f);
        poseStack.translate(VALUES[3] * mirror / 16f, (VALUES[4] + ROOT_PIVOT) / 16f, VALUES[5] / 16f);
        // The mirror negates the angles rather than swapping axes - the same mirror the parts get.
        poseStack.rotate(TURN.rotationZYX(VALUES[2] * mirror, VALUES[1] * mirror, VALUES[0]));
        poseStack.scale(VALUES[6], VALUES[7], VALUES[8]);
        poseStack.translate(0f, -0.75f, 0f);
        poseStack.scale(-1f, -1f, 1f);
    }

    /** Root joint per armature: index 0 for plain naming, index 1 for torso naming, -1 when absent. */
    private static final Map<BakedArmature, int[]> ROOTS = new WeakHashMap<>();

    private static int rootJoint(BakedArmature armature, boolean torsoJointNames) {
        int[] roots = ROOTS.computeIfAbsent(armature, a -> {
            int plain = -1;
            int torso = -1;
            for (int j = 0; j < a.jointCount(); j++) {
                String name = ModelParts.normalize(a.joint(j).name());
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

    // =============================================================== part pose writes

    /**
     * Unwind everything a previous pose write touched: reset the model to its
     * rest pose, then clear bends and restore hidden parts.
     */
    public static void beforePose(Model<?> model) {
        Touch touch = TOUCHED.get(model);
        if (touch == null || !touch.active) return;
        touch.active = false;
        model.resetPose();
        touch.restore();
    }

    /** Writes the armature pose, then the model's modifiers, onto the posed parts. */
    public static void afterPose(Model<?> model, Object state) {
        if (!(state instanceof VanillaStateHolder holder) || !(state instanceof LivingEntityRenderState living)) return;
        VanillaState vanilla = holder.coolcatlib$vanilla();
        if (vanilla == null || VanillaState.skipped(living)) return;

        ModelParts parts = ModelParts.of(model);
        Touch touch = TOUCHED.computeIfAbsent(model, m -> new Touch());
        touch.active = true;

        ArmaturePose pose = vanilla.animator().pose();
        if (pose != null && pose.armature().jointCount() > 0) {
            VanillaModel settings = vanilla.model();
            ModelParts.Binding binding = parts.binding(pose.armature(), settings.usesTorsoJointNames());
            // A mirrored state drives the mirror bones.
            boolean mirrored = vanilla.mirrored();
            ModelPart[] targets = mirrored ? binding.mirrored : binding.parts;
            String[] names = mirrored ? binding.mirroredNames : binding.names;
            OverlapRule policy = settings.overlapRule();
            Set<String> external = policy == OverlapRule.OVERRIDE ? Set.of() : vanilla.overlappingParts(living);
            for (int j = 0; j < targets.length; j++) {
                ModelPart part = targets[j];
                if (part == null) continue;
                pose.read(j, VALUES);
                if (!external.isEmpty() && external.contains(names[j])) {
                    // Another pose source claims this part: YIELD skips it,
                    // otherwise the part keeps its current pose as the base.
                    if (policy == OverlapRule.YIELD) continue;
                    VALUES[12] = 0f;
                    VALUES[13] = 0f;
                    VALUES[15] = 0f;
                }
                // Mirror: negate yaw, roll, x translation and bend direction.
                if (mirrored) {
                    VALUES[1] = -VALUES[1];
                    VALUES[2] = -VALUES[2];
                    VALUES[3] = -VALUES[3];
                    VALUES[10] = -VALUES[10];
                }
                apply(part, VALUES, touch);
            }
        }

        // Modifiers run after, so their changes add to this frame's pose.
        List<VanillaPose.Modifier> modifiers = vanilla.model().modifiers();
        if (!modifiers.isEmpty()) {
            Posing posing = new Posing(parts, touch, living);
            for (VanillaPose.Modifier modifier : modifiers) modifier.modify(posing, vanilla.animator().context());
        }
    }

    /**
     * Writes one joint's pose values onto a part: optionally blends rotation and
     * position back toward rest first, then applies the rotation and position
     * deltas, multiplies the scale, and stamps bend and hide.
     */
    private static void apply(ModelPart part, float[] v, Touch touch) {
        var rest = part.getInitialPose();
        float cr = v[12];
        float cp = v[13];
        if (cr > 0f) {
            part.xRot = Mth.lerp(cr, part.xRot, rest.xRot());
            part.yRot = Mth.lerp(cr, part.yRot, rest.yRot());
            part.zRot = Mth.lerp(cr, part.zRot, rest.zRot());
        }
        part.xRot -= v[0];
        part.yRot -= v[1];
        part.zRot += v[2];
        if (cp > 0f) {
            part.x = Mth.lerp(cp, part.x, rest.x());
            part.y = Mth.lerp(cp, part.y, rest.y());
            part.z = Mth.lerp(cp, part.z, rest.z());
        }
        part.x -= v[3];
        part.y -= v[4];
        part.z += v[5];
        part.xScale *= v[6];
        part.yScale *= v[7];
        part.zScale *= v[8];
        if (v[9] != 0f) touch.bend(part, v[9], v[10]);
        if (v[16] > 0f) touch.hide(part);
    }

    /** Tracks the parts a pose write bent or hid, so they can be restored. */
    static final class Touch {
        private ModelPart[] parts = new ModelPart[4];
        private boolean[] wasVisible = new boolean[4];
        private int count;
        /** Every part this frame stamped a bend onto, for the unwind the reset cannot do. */
        private final List<ModelPart> bent = new ArrayList<>();
        /** Set by a pose write, cleared by the unwind. */
        boolean active;

        /** Bend this part through {@link LimbBend}, when the part has a bend zone. */
        void bend(ModelPart part, float amount, float direction) {
            float[] zone = LimbBend.zone(part);
            if (zone[1] > zone[0]) LimbBend.bendTree(part, amount, direction, zone[0], zone[1], bent);
        }

        void hide(ModelPart part) {
            if (!part.visible) return;
            if (count == parts.length) {
                parts = Arrays.copyOf(parts, count * 2);
                wasVisible = Arrays.copyOf(wasVisible, count * 2);
            }
            parts[count] = part;
            wasVisible[count++] = true;
            part.visible = false;
        }

        void restore() {
            for (int i = 0; i < bent.size(); i++) BendablePart.of(bent.get(i)).coolcatlib$setBend(0f, 0f, 0f, 0f);
            bent.clear();
            for (int i = 0; i < count; i++) {
                parts[i].visible = wasVisible[i];
                parts[i] = null;
            }
            count = 0;
        }
    }

    /** Vanilla units (degrees, {@code y} up) onto the model parts, resolved per call by name. */
    private record Posing(ModelParts parts, Touch touch, LivingEntityRenderState state) implements VanillaPose {
        @Override
        public @Nullable ModelPart part(String name) {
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
                var rest = part.getInitialPose();
                part.xRot = rest.xRot() + x * Mth.DEG_TO_RAD;
                part.yRot = rest.yRot() + y * Mth.DEG_TO_RAD;
                part.zRot = rest.zRot() + z * Mth.DEG_TO_RAD;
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
                // Adds to the part's current bend.
                touch.bend(part, BendablePart.of(part).coolcatlib$bendAmount() + degrees * Mth.DEG_TO_RAD, direction * Mth.DEG_TO_RAD);
            }
            return this;
        }

        @Override
        public VanillaPose hide(String name) {
            ModelPart part = parts.part(name);
            if (part != null) touch.hide(part);
            return this;
        }
    }

    /** The part's ancestor chain root → part, or null when the part is not in the model. */
    @Nullable
    static List<ModelPart> path(Model<?> model, String part) {
        return ModelParts.of(model).path(part);
    }
}
