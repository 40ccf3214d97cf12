/*
 * Animates living entities that are drawn through their vanilla models. Once per render, extract
 * finds the entity type's VanillaModel, updates its animator and any attachment animators at world
 * transforms built from the entity, and stores a VanillaState on the entity. transformRoot then
 * applies the root joint to the render stack. afterPose writes each joint's values onto the bound
 * model parts, runs modifiers and makes overlay layers follow their body parts, recording every
 * hide and bend in a per-model Touch. On the next frame, beforePose resets the parts and undoes
 * that Touch before vanilla posing runs again. VALUES and TURN are static scratch buffers reused
 * by every call.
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
import java.util.function.Consumer;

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
 * Drives armature animation for mobs rendered by their vanilla models: the state is
 * extracted once per render and the pose is applied to the model's parts.
 */
public final class VanillaArmatures {

    /**
     * Per entity, the attachment animators, indexed like the model's attachment list. Guava weak
     * keys compare entities by identity and let an entry go once its entity is no longer
     * referenced.
     */
    private static final Map<LivingEntity, Animator[]> ATTACHED =
            new MapMaker().weakKeys().makeMap();
    /**
     * Per model, the hides and bends made by the last afterPose, kept so that beforePose can
     * revert them. Weak keys let models that are no longer referenced drop out.
     */
    private static final Map<Model, Touch> TOUCHED = new WeakHashMap<>();
    private static final ArmatureFrame[] NO_FRAMES = new ArmatureFrame[0];
    private static final ResourceLocation[] NO_TEXTURES = new ResourceLocation[0];
    /**
     * Height, in model units, of the point the root joint rotates and scales around in
     * transformRoot.
     */
    private static final float ROOT_PIVOT = 12.0F;

    private VanillaArmatures() {
    }

    public static void init() {
    }

    /**
     * Builds the per-frame armature state for a mob render, including the frames of
     * its attachments.
     */
    public static void extract(LivingEntityRenderer<?, ?> renderer, LivingEntity entity,
                               float partialTicks) {
        // The state is cleared first, so every early return below leaves the entity with no
        // vanilla state and later hooks skip it.
        VanillaStateHolder holder = (VanillaStateHolder) entity;
        holder.coolcatlib$setVanilla(null);
        // Renderers that are ArmatureMobRenderer are left to their own armature rendering.
        if (renderer instanceof ArmatureMobRenderer) {
            return;
        }
        VanillaModel model = VanillaModels.find(entity.m_6095_());
        if (model == null || !model.test(entity)) {
            return;
        }
        double time = GameClock.seconds();
        float yBodyRot = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        // The root is placed at three values, each built from partialTicks and a pair of entity
        // fields, then turned about Y by (180 - yBodyRot) degrees (0.017453292 converts to
        // radians), then scaled by m_6134_. For example, yBodyRot 90 gives a quarter turn.
        Matrix4f rootLocal = new Matrix4f()
                .translation(
                        (float) Mth.m_14139_(partialTicks, entity.f_19854_, entity.m_20185_()),
                        (float) Mth.m_14139_(partialTicks, entity.f_19855_, entity.m_20186_()),
                        (float) Mth.m_14139_(partialTicks, entity.f_19856_, entity.m_20189_()))
                .rotateY((180F - yBodyRot) * 0.017453292F)
                .scale(entity.m_6134_());
        Animator animator = animator(entity, model);
        // The animator receives the root scaled by 1/16, so its poses are in model units of 16 per
        // block; rootLocal itself stays unscaled for the attachments.
        animator.update(time, partialTicks, new Matrix4f(rootLocal).scale(1F / 16F));
        List<VanillaAttachment> slots = model.attachments();
        ArmatureFrame[] attachedFrames = NO_FRAMES;
        ResourceLocation[] attachedTextures = NO_TEXTURES;
        if (!slots.isEmpty()) {
            attachedFrames = new ArmatureFrame[slots.size()];
            attachedTextures = new ResourceLocation[slots.size()];
            Animator[] instances = ATTACHED.get(entity);
            // When the slot count changes, Arrays.copyOf keeps existing animators at their
            // indices: a shrink drops the tail, and a growth pads with null.
            if (instances == null || instances.length != slots.size()) {
                // Resized: the animators already created are carried over.
                instances = instances == null ? new Animator[slots.size()]
                        : Arrays.copyOf(instances, slots.size());
                ATTACHED.put(entity, instances);
            }
            // Rest pivots are looked up on the renderer's current model. A slot whose part is
            // missing there, or whose test fails, keeps a null frame and a null texture at its
            // index.
            ModelParts rode = ModelParts.of(renderer.m_7200_());
            for (int i = 0; i < slots.size(); i++) {
                VanillaAttachment slot = slots.get(i);
                Vector3f pivot = rode.restPivot(slot.part());
                if (pivot == null || !slot.test(entity)) {
                    continue;
                }
                // The animator is rebuilt, with the slot's setups run again, when the slot now
                // names a different armature. Otherwise its state carries over between frames.
                if (instances[i] == null || !instances[i].armature().equals(slot.armature())) {
                    Animator created = new Animator(slot.armature(), entity);
                    for (Consumer<Animator> setup : slot.setups()) {
                        setup.accept(created);
                    }
                    instances[i] = created;
                }
                BakedArmature slotArmature = slot.armature().get();
                // The rider origin moves to the attachment part's pivot in blocks; for example,
                // pivot (2, 24, 0) gives a translation of (-0.125, 0.001, 0).
                Matrix4f riderToWorld = new Matrix4f(rootLocal)
                        .translate(-pivot.x / 16F, 1.501F - pivot.y / 16F, pivot.z / 16F);
                slot.transform(riderToWorld).mul(ArmatureDraw.modelTransform(slotArmature));
                attachedFrames[i] = instances[i].update(time, partialTicks, riderToWorld);
                attachedTextures[i] = slot.texture(entity);
            }
        }
        // Mirroring is used only when the model opts in and the entity reports HumanoidArm.LEFT
        // for m_5737_.
        boolean mirror = model.mirrorsLeftHanded() && entity.m_5737_() == HumanoidArm.LEFT;
        holder.coolcatlib$setVanilla(new VanillaState(model, animator, attachedFrames, attachedTextures, mirror));
    }

    /** The animator for {@code entity}, or null when it isn't driven. */
    @Nullable
    public static Animator animator(LivingEntity entity) {
        // Unlike extract, this lookup does not call the entry's test, so an animator is returned
        // for any entity type that has an entry.
        VanillaModel entry = VanillaModels.find(entity.m_6095_());
        return entry == null ? null : animator(entity, entry);
    }

    private static Animator animator(LivingEntity entity, VanillaModel entry) {
        // A newly created animator gets the entry's setups applied.
        Armature armature = entry.animations() != null ? entry.animations() : Armature.NONE;
        return ArmatureInstances.get(entity, armature, a -> {
            for (Consumer<Animator> setup : entry.setups()) {
                setup.accept(a);
            }
        });
    }

    /** The attachment animators extracted for an entity; empty for anything else. */
    public static List<Animator> attachments(Object owner) {
        // Non-living owners and entities that were never extracted give an empty list.
        Animator[] worn = owner instanceof LivingEntity le ? ATTACHED.get(le) : null;
        if (worn == null) {
            return List.of();
        }
        // Null slots, from skipped or newly grown attachments, are left out, so list positions
        // need not match attachment indices.
        List<Animator> out = new ArrayList<>(worn.length);
        for (Animator one : worn) {
            if (one != null) {
                out.add(one);
            }
        }
        return out;
    }

    /**
     * Scratch buffer for one joint read by pose.read. Indices 0–2 are rotation, 3–5 translation,
     * 6–8 scale, 9–10 bend amount and direction, 12 and 13 rotation and position weights, and 16 a
     * hide flag.
     */
    private static final float[] VALUES = new float[17];

    private static final Quaternionf TURN = new Quaternionf();

    /** Applies the pose of the armature's root joint to the render stack. */
    public static void transformRoot(LivingEntity entity, PoseStack poseStack) {
        VanillaState state = ((VanillaStateHolder) entity).coolcatlib$vanilla();
        // The mirror factor negates the Z and Y rotation and the X translation, which matches the
        // sign flips in afterPose.
        if (state == null || VanillaState.skipped(entity)) {
            return;
        }
        ArmaturePose pose = state.animator().pose();
        if (pose == null || pose.armature().jointCount() == 0) {
            return;
        }
        BakedArmature armature = pose.armature();
        // Models that use torso joint names take the first root or body joint; the rest take only
        // a joint named root.
        int index = rootJoint(armature, state.model().usesTorsoJointNames());
        if (index < 0) {
            return;
        }
        pose.read(index, VALUES);
        float m = state.mirrored() ? -1F : 1F;
        // The joint is applied between two (-1, -1, 1) calls. Its translation is offset by
        // ROOT_PIVOT so that rotation and scale pivot 12 units up; for example, VALUES[4] = 0
        // gives a 0.75 step that the -ROOT_PIVOT / 16 step below cancels.
        poseStack.m_85841_(-1F, -1F, 1F);
        poseStack.m_252880_(VALUES[3] * m / 16F, (VALUES[4] + ROOT_PIVOT) / 16F, VALUES[5] / 16F);
        poseStack.m_252781_(TURN.rotationZYX(VALUES[2] * m, VALUES[1] * m, VALUES[0]));
        poseStack.m_85841_(VALUES[6], VALUES[7], VALUES[8]);
        poseStack.m_252880_(0F, -ROOT_PIVOT / 16F, 0F);
        poseStack.m_85841_(-1F, -1F, 1F);
    }

    /**
     * Per armature, the index of the first joint named {@code root} and of the first
     * torso joint ({@code root} or {@code body}); -1 when there is none.
     */
    private static final Map<BakedArmature, int[]> ROOTS =
            new WeakHashMap<>();

    private static int rootJoint(BakedArmature armature, boolean torso) {
        // Computed once per armature. For joints named [body, root], root is 1 and body is 0. A
        // joint named root also fills body when no body joint comes before it.
        int[] cached = ROOTS.computeIfAbsent(armature, a -> {
            int root = -1;
            int body = -1;
            for (int i = 0; i < a.jointCount(); i++) {
                String name = ModelParts.normalize(a.joint(i).name());
                if (name.equals("root")) {
                    if (root < 0) root = i;
                    if (body < 0) body = i;
                } else if (name.equals("body") && body < 0) {
                    body = i;
                }
            }
            return new int[] {root, body};
        });
        return cached[torso ? 1 : 0];
    }

    // ---- vanilla model ----

    /** Restores the vanilla pose, if this model was posed last frame. */
    public static void beforePose(Model model) {
        Touch touched = TOUCHED.get(model);
        if (touched == null || !touched.active) {
            return;
        }
        // The flag is cleared before the reset, so a second call in the same frame does nothing
        // until afterPose marks the model again.
        touched.active = false;
        ModelParts.of(model).resetPose();
        touched.restore();
    }

    /** Re-poses the model built on the restored vanilla pose. */
    public static void afterPose(Model model, Object entity) {
        if (!(entity instanceof VanillaStateHolder holder) || !(entity instanceof LivingEntity living)) {
            return;
        }
        VanillaState vanilla = holder.coolcatlib$vanilla();
        if (vanilla == null || VanillaState.skipped(living)) {
            return;
        }
        ModelParts parts = ModelParts.of(model);
        // The model is marked active even when the pose is empty, so that modifier and layer
        // changes made below are also reverted next frame.
        Touch touch = TOUCHED.computeIfAbsent(model, k -> new Touch());
        touch.active = true;
        ArmaturePose pose = vanilla.animator().pose();
        if (pose != null && pose.armature().jointCount() > 0) {
            VanillaModel entry = vanilla.model();
            // The binding lines parts up with joint indices: parts3d[j] receives joint j, and a
            // null entry means the joint has no part on this model.
            ModelParts.Binding binding = parts.binding(pose.armature(), entry.usesTorsoJointNames());
            boolean mirror = vanilla.mirrored();
            ModelPart[] parts3d = mirror ? binding.mirrored : binding.parts;
            String[] partNames = mirror ? binding.mirroredNames : binding.names;
            OverlapRule rule = entry.overlapRule();
            // Parts another animation also poses; OVERRIDE ignores them.
            Set<String> moved =
                    rule == OverlapRule.OVERRIDE ? Set.of() : vanilla.overlappingParts(living);
            // For YIELD, a part another animation moves keeps that pose untouched. For other
            // non-OVERRIDE rules, zeroing weights 12 and 13 stops apply from pulling the part back
            // toward its base pose. For OVERRIDE the set is empty, so neither branch runs.
            for (int j = 0; j < parts3d.length; j++) {
                ModelPart part = parts3d[j];
                if (part == null) {
                    continue;
                }
                pose.read(j, VALUES);
                if (!moved.isEmpty() && moved.contains(partNames[j])) {
                    if (rule == OverlapRule.YIELD) {
                        continue;
                    }
                    // Layered on top of the other pose instead of blending back to rest.
                    VALUES[12] = 0F;
                    VALUES[13] = 0F;
                    VALUES[15] = 0F;
                }
                // The bend direction is negated along with the Y and Z rotation and X translation,
                // so a mirrored bend turns the other way.
                if (mirror) {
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
            Posing posing = new Posing(parts, touch, living);
            for (VanillaPose.Modifier modifier : modifiers) {
                modifier.modify(posing, vanilla.animator().context());
            }
        }
        // Runs last, so layers copy the body parts after joints and modifiers have both moved
        // them.
        followLayers(parts, touch);
    }

    /** Makes each overlay layer copy the pose, bend and visibility of its body part. */
    private static void followLayers(ModelParts parts, Touch touch) {
        for (String[] pair : LAYERS) {
            ModelPart body = parts.part(pair[0]);
            ModelPart layer = parts.part(pair[1]);
            if (body == null || layer == null) {
                continue;
            }
            // The bend is copied only when nonzero, and the layer is added to touch.bent so that
            // restore clears it again.
            layer.m_104315_(body);
            // A bent body part takes its layer with it.
            BendablePart bodyBend = BendablePart.of(body);
            if (bodyBend.coolcatlib$bendAmount() != 0F) {
                BendablePart.of(layer).coolcatlib$setBend(
                        bodyBend.coolcatlib$bendAmount(), bodyBend.coolcatlib$bendDirection(),
                        bodyBend.coolcatlib$bendStart(), bodyBend.coolcatlib$bendEnd());
                touch.bent.add(layer);
            }
            if (!body.f_104207_) {
                touch.hide(layer);
            }
        }
    }

    /**
     * Pairs of body part and overlay layer, looked up by these lowercase names.
     */
    private static final String[][] LAYERS = {
            {"head", "hat"},
            {"body", "jacket"},
            {"rightarm", "rightsleeve"},
            {"leftarm", "leftsleeve"},
            {"rightleg", "rightpants"},
            {"leftleg", "leftpants"},
    };

    private static void apply(ModelPart part, float[] values, Touch touch) {
        PartPose base = part.m_233566_();
        // A positive weight first mixes the current value with the part's base pose through
        // m_14179_ before the joint's offset is applied. A weight of 0 adds the offset on top of
        // the vanilla pose.
        float rotationWeight = values[12];
        float positionWeight = values[13];
        if (rotationWeight > 0F) {
            part.f_104203_ = Mth.m_14179_(rotationWeight, part.f_104203_, base.f_171408_);
            part.f_104204_ = Mth.m_14179_(rotationWeight, part.f_104204_, base.f_171409_);
            part.f_104205_ = Mth.m_14179_(rotationWeight, part.f_104205_, base.f_171410_);
        }
        // X and Y are subtracted and Z is added to convert from the armature's axes; for example,
        // values[0] = 0.5 lowers f_104203_ by 0.5.
        part.f_104203_ -= values[0];
        part.f_104204_ -= values[1];
        part.f_104205_ += values[2];
        if (positionWeight > 0F) {
            part.f_104200_ = Mth.m_14179_(positionWeight, part.f_104200_, base.f_171405_);
            part.f_104201_ = Mth.m_14179_(positionWeight, part.f_104201_, base.f_171406_);
            part.f_104202_ = Mth.m_14179_(positionWeight, part.f_104202_, base.f_171407_);
        }
        part.f_104200_ -= values[3];
        part.f_104201_ -= values[4];
        part.f_104202_ += values[5];
        // Scale multiplies the part's current scale, so an identity joint needs 1 at indices 6–8.
        // A 0 would collapse the part.
        part.f_233553_ *= values[6];
        part.f_233554_ *= values[7];
        part.f_233555_ *= values[8];
        if (values[9] != 0F) {
            touch.bend(part, values[9], values[10]);
        }
        if (values[16] > 0F) {
            touch.hide(part);
        }
    }

    /** What one model's animation posed last frame, for {@link #restore()}. Long-lived. */
    static final class Touch {
        /**
         * Parallel arrays of hidden parts and their prior visibility, grown by doubling from 4.
         * count is the number of entries in use.
         */
        private ModelPart[] parts = new ModelPart[4];
        private boolean[] wasVisible = new boolean[4];
        private int count;
        private final List<ModelPart> bent = new ArrayList<>();
        /** Whether {@link #beforePose} has a pose to revert. */
        boolean active;

        /** Bends the limb tree starting at {@code part}, if the part has a bend zone. */
        void bend(ModelPart part, float radians, float direction) {
            float[] token = LimbBend.zone(part);
            // token[0] and token[1] bound the bend zone; an empty or inverted zone means no bend.
            // bendTree receives the bent list that restore later unbends.
            if (token[1] > token[0]) {
                LimbBend.bendTree(part, radians, direction, token[0], token[1], bent);
            }
        }

        void hide(ModelPart part) {
            // Only parts that are still visible are recorded. A repeated hide in the same frame
            // finds the part already hidden and adds no duplicate, so restore makes each part
            // visible once.
            if (!part.f_104207_) {
                return;
            }
            if (count == parts.length) {
                parts = Arrays.copyOf(parts, count * 2);
                wasVisible = Arrays.copyOf(wasVisible, count * 2);
            }
            parts[count] = part;
            wasVisible[count++] = true;
            part.f_104207_ = false;
        }

        /**
         * Bends are cleared and visibility put back. Slots are nulled so the long-lived Touch
         * holds no stale part references.
         */
        void restore() {
            for (int i = 0; i < bent.size(); i++) {
                BendablePart.of(bent.get(i))
                        .coolcatlib$setBend(0F, 0F, 0F, 0F);
            }
            bent.clear();
            for (int i = 0; i < count; i++) {
                parts[i].f_104207_ = wasVisible[i];
                parts[i] = null;
            }
            count = 0;
        }
    }

    /**
     * The VanillaPose handed to modifiers. It takes angles in degrees, ignores unknown part names,
     * and returns itself so that calls can be chained.
     */
    private record Posing(ModelParts parts, Touch touch, LivingEntity entity) implements VanillaPose {

        @Override
        @Nullable
        public ModelPart part(String name) {
            return parts.part(name);
        }

        @Override
        public VanillaPose rotate(String name, float x, float y, float z) {
            ModelPart part = parts.part(name);
            if (part != null) {
                part.f_104203_ += x * 0.017453292F;
                part.f_104204_ += y * 0.017453292F;
                part.f_104205_ += z * 0.017453292F;
            }
            return this;
        }

        @Override
        public VanillaPose setRotation(String name, float x, float y, float z) {
            ModelPart part = parts.part(name);
            if (part != null) {
                PartPose base = part.m_233566_();
                // Sets the rotation absolutely, relative to the part's base pose, discarding
                // whatever joints or earlier modifiers did.
                part.f_104203_ = base.f_171408_ + x * 0.017453292F;
                part.f_104204_ = base.f_171409_ + y * 0.017453292F;
                part.f_104205_ = base.f_171410_ + z * 0.017453292F;
            }
            return this;
        }

        @Override
        public VanillaPose translate(String name, float x, float y, float z) {
            ModelPart part = parts.part(name);
            if (part != null) {
                part.f_104200_ += x;
                // Y is subtracted, matching the Y sign flip apply uses for translations.
                part.f_104201_ -= y;
                part.f_104202_ += z;
            }
            return this;
        }

        @Override
        public VanillaPose scale(String name, float x, float y, float z) {
            ModelPart part = parts.part(name);
            if (part != null) {
                part.f_233553_ *= x;
                part.f_233554_ *= y;
                part.f_233555_ *= z;
            }
            return this;
        }

        @Override
        public VanillaPose bend(String name, float degrees, float direction) {
            ModelPart part = parts.part(name);
            if (part != null) {
                // Adds to the part's current bend amount, so successive calls accumulate; the
                // direction is replaced.
                touch.bend(part, BendablePart.of(part).coolcatlib$bendAmount() + degrees * 0.017453292F,
                        direction * 0.017453292F);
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

    /** The chain of parts leading to a model's part. */
    @Nullable
    static List<ModelPart> path(Model model, String part) {
        return ModelParts.of(model).path(part);
    }
}
