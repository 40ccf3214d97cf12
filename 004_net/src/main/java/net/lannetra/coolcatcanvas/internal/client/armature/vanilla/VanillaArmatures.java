package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.api.client.armature.render.ArmatureMobRenderer;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.OverlapRule;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaAttachment;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModel;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaPose;
import net.lannetra.coolcatcanvas.internal.client.GameClock;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_5603;
import net.minecraft.class_630;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-frame driver for vanilla mobs with an attached armature: {@link #extract}
 * computes poses, {@link #beforePose}/{@link #afterPose} apply them to the
 * model parts, and {@link #transformRoot} moves the model root.
 */
public final class VanillaArmatures {
    /**
     * Static entry points only; never instantiated.
     */
    private VanillaArmatures() {}

    /** No-op; calling it loads the class. */
    public static void init() {}

    /**
     * Attachment animators per entity, indexed like the model's attachment list. Weak keys let
     * entries go once the entity is collected; MapMaker weak keys also compare by identity.
     */
    private static final Map<class_1309, Animator[]> ATTACHED =
            new MapMaker().weakKeys().makeMap();

    // Per-model record of which parts a vanilla pose touched.
    private static final java.util.Map<class_3879, Touch> TOUCHED = new java.util.WeakHashMap<>();

    /**
     * What a vanilla pose touched on one model, so it can be undone before
     * the next pose.
     */
    static final class Touch {
        /**
         * Parallel arrays of hidden parts, grown by doubling (4, 8, 16, ...) and emptied by
         * restore so one Touch is reused every frame.
         */
        private class_630[] parts = new class_630[4];
        private boolean[] wasVisible = new boolean[4];
        private int count;
        /**
         * Parts given a bend this pose; restore zeroes each one.
         */
        private final List<class_630> bent = new ArrayList<>();
        /** True between afterPose writing the pose and the next beforePose
         *  undoing it. */
        boolean active;

        /**
         * zone[0] and zone[1] are the bend start and end; an empty or inverted zone bends nothing
         * and records nothing.
         */
        void bend(class_630 part, float amount, float direction) {
            float[] zone = LimbBend.zone(part);
            if (zone[1] > zone[0]) LimbBend.bendTree(part, amount, direction, zone[0], zone[1], this.bent);
        }

        void hide(class_630 part) {
            // Already-hidden parts are not recorded, so restore never shows a part that was hidden
            // before this pose, and hiding twice records once.
            if (!part.field_3665) return;
            if (this.count == this.parts.length) {
                this.parts = java.util.Arrays.copyOf(this.parts, this.count * 2);
                this.wasVisible = java.util.Arrays.copyOf(this.wasVisible, this.count * 2);
            }
            this.parts[this.count] = part;
            this.wasVisible[this.count++] = true;
            part.field_3665 = false;
        }

        /**
         * Bends are zeroed first, then visibility comes back. Slots are nulled so parts are not
         * held past the frame.
         */
        void restore() {
            for (int i = 0; i < this.bent.size(); i++) BendablePart.of(this.bent.get(i)).coolcatlib$setBend(0f, 0f, 0f, 0f);
            this.bent.clear();
            for (int i = 0; i < this.count; i++) {
                this.parts[i].field_3665 = this.wasVisible[i];
                this.parts[i] = null;
            }
            this.count = 0;
        }
    }
    /** Shared empty frame array so the no-attachment common case allocates nothing. */
    private static final ArmatureFrame[] NO_FRAMES = new ArmatureFrame[0];
    private static final class_2960[] NO_TEXTURES = new class_2960[0];

    // Vertical offset of the root joint, in 1/16 model units.
    private static final float ROOT_PIVOT = 12.0f;

    /**
     * Resolves the vanilla model for an entity, updates its body and
     * attachment animators, and stores the result on the entity as a
     * {@link VanillaState}.
     */
    public static void extract(class_922<?, ?> renderer, class_1309 entity, float partialTick) {
        ((VanillaStateHolder) entity).coolcatlib$setVanilla(null); // a disabled early-out must not serve last frame's state
        // Renderers with their own armature path get no vanilla state; the clear above keeps it
        // null.
        if (renderer instanceof ArmatureMobRenderer) return;
        VanillaModel model = VanillaModels.find(entity.method_5864());
        if (model == null || !model.test(entity)) return;

        double time = GameClock.seconds();
        float bodyYRot = class_3532.method_17821(partialTick, entity.field_6220, entity.field_6283);
        // Entity placement: interpolated position, body yaw turned to radians, then entity scale.
        // A yaw of 90 gives a 90° turn, about 1.5708 rad.
        Matrix4f modelToWorld = new Matrix4f()
                .translation((float) class_3532.method_16436(partialTick, entity.field_6014, entity.method_23317()),
                        (float) class_3532.method_16436(partialTick, entity.field_6036, entity.method_23318()),
                        (float) class_3532.method_16436(partialTick, entity.field_5969, entity.method_23321()))
                .rotateY((180.0f - bodyYRot) * 0.017453292F)
                .scale(entity.method_55693());

        // The body animator works in 1/16 model units.
        Animator body = animator(entity, model);
        // The copy keeps modelToWorld unscaled; the attachment matrices below are built from it.
        body.update(time, partialTick, new Matrix4f(modelToWorld).scale(1 / 16.0f));

        // With no attachments the shared empty arrays are stored, so nothing is allocated.
        ArmatureFrame[] frames = NO_FRAMES;
        class_2960[] textures = NO_TEXTURES;
        List<VanillaAttachment> attachments = model.attachments();
        if (!attachments.isEmpty()) {
            frames = new ArmatureFrame[attachments.size()];
            textures = new class_2960[attachments.size()];
            var slots = ATTACHED.get(entity);
            // copyOf pads with nulls or truncates, so animators below the new count keep their
            // index and the rest are dropped.
            if (slots == null || slots.length != attachments.size()) {
                // Resize the per-entity slots to the attachment count, keeping existing animators.
                slots = slots == null ? new Animator[attachments.size()]
                        : java.util.Arrays.copyOf(slots, attachments.size());
                ATTACHED.put(entity, slots);
            }
            ModelParts cache = ModelParts.of(renderer.method_4038());
            for (int i = 0; i < attachments.size(); i++) {
                VanillaAttachment attachment = attachments.get(i);
                Vector3f pivot = cache.restPivot(attachment.part());
                // A skipped attachment leaves frames[i] and textures[i] null but keeps its
                // animator for when it comes back.
                if (pivot == null || !attachment.test(entity)) continue;
                // A new animator is built only when the slot is empty or the armature changed;
                // setups run once, on creation.
                if (slots[i] == null || !slots[i].armature().equals(attachment.armature())) {
                    Animator created = new Animator(attachment.armature(), entity);
                    attachment.setups().forEach(setup -> setup.accept(created));
                    slots[i] = created;
                }
                var armature = attachment.armature().get();
                // Attachment space: the part's rest pivot in entity-model
                // space, then the attachment's own transform.
                var parent = new Matrix4f(modelToWorld)
                    .translate(-pivot.x / 16f, 1.501f - pivot.y / 16f, +pivot.z / 16f);
                attachment.transform(parent).mul(ArmatureDraw.modelTransform(armature));
                frames[i] = slots[i].update(time, partialTick, parent);
                textures[i] = attachment.texture(entity);
            }
        }
        // Left-handed mobs mirror the pose when the model asks for it.
        boolean mirrored = model.mirrorsLeftHanded() && entity.method_6068() == class_1306.field_6182;
        ((VanillaStateHolder) entity).coolcatlib$setVanilla(new VanillaState(model, body, frames, textures, mirrored));
    }

    /** The body animator for an entity, or null when no vanilla model
     *  matches. */
    @org.jetbrains.annotations.Nullable
    public static Animator animator(class_1309 entity) {
        // Unlike extract, this does not apply model.test, so it can return an animator for an
        // entity extract skips.
        VanillaModel model = VanillaModels.find(entity.method_5864());
        return model == null ? null : animator(entity, model);
    }

    private static Animator animator(class_1309 entity, VanillaModel model) {
        // A model without animations still gets a body animator, on Armature.NONE.
        var source = model.animations() != null ? model.animations() : Armature.NONE;
        return ArmatureInstances.get(entity, source,
                animator -> model.setups().forEach(setup -> setup.accept(animator)));
    }

    /**
     * Attachment-prop animators for an entity, empty when none are
     * resolved.
     */
    public static java.util.List<Animator> attachments(Object owner) {
        // Non-living owners have no attachment slots.
        var slots = owner instanceof class_1309 living ? ATTACHED.get(living) : null;
        if (slots == null) return java.util.List.of();
        var out = new java.util.ArrayList<Animator>(slots.length);
        // Null slots are dropped, so positions in the result need not match attachment indices.
        for (var slot : slots) if (slot != null) out.add(slot);
        return out;
    }

    // Scratch values, used on the render thread only.
    private static final Quaternionf TURN = new Quaternionf();
    /**
     * Layout of one joint read: 0-2 rotation, 3-5 offset, 6-8 scale, 9-10 bend amount and
     * direction, 12-13 rotation and offset fade, 16 hide. Shared, so the pose methods must not be
     * re-entered.
     */
    private static final float[] VALUES = new float[17];

    /**
     * Applies the root joint's offset, rotation and scale to the pose stack
     * before the model's geometry draws.
     */
    public static void transformRoot(class_1309 entity, class_4587 poseStack) {
        VanillaState vanilla = ((VanillaStateHolder) entity).coolcatlib$vanilla();
        if (vanilla == null || VanillaState.skipped(entity)) return;
        Animator animator = vanilla.animator();
        var pose = animator.pose();
        // Without a pose or joints the pose stack is left untouched.
        if (pose == null || pose.armature().jointCount() == 0) return;

        var armature = pose.armature();
        int root = rootJoint(armature, vanilla.model().usesTorsoJointNames());
        // -1 means the skeleton has no matching root joint.
        if (root < 0) return;
        pose.read(root, VALUES);

        float mirror = vanilla.mirrored() ? -1f : 1f;
        // The two flips bracket the root transform so joint values apply in unflipped space;
        // removing either one leaves the model flipped.
        poseStack.method_22905(-1f, -1f, 1f); // undo the renderer's flip
        // Root offset and rotation; mirrored mobs negate X and the Y/Z rotations.
        poseStack.method_46416(VALUES[3] * mirror / 16f, (VALUES[4] + ROOT_PIVOT) / 16f, VALUES[5] / 16f);
        // JOML takes angles as (z, y, x); the x rotation is not mirrored.
        poseStack.method_22907(TURN.rotationZYX(VALUES[2] * mirror, VALUES[1] * mirror, VALUES[0]));
        poseStack.method_22905(VALUES[6], VALUES[7], VALUES[8]);
        // ROOT_PIVOT / 16 = 0.75, so rotation and scale turn about the raised pivot; only the root
        // offset stays.
        poseStack.method_46416(0f, -0.75f, 0f);
        poseStack.method_22905(-1f, -1f, 1f); // re-apply the renderer's flip
    }

    /**
     * Both root variants are stored together, so either flag value reads the cache without a
     * rescan.
     */
    private static final java.util.Map<BakedArmature, int[]> ROOTS = new java.util.WeakHashMap<>();

    /**
     * The root joint for a skeleton, cached per baked armature.
     * Index 0 is the joint named {@code root}; index 1 also accepts a joint
     * named {@code body} when there is no {@code root}.
     */
    private static int rootJoint(BakedArmature armature, boolean torsoJointNames) {
        int[] roots = ROOTS.computeIfAbsent(armature, joints -> {
            int plain = -1, torso = -1;
            for (int j = 0; j < joints.jointCount(); j++) {
                String name = ModelParts.normalize(joints.joint(j).name());
                if (name.equals("root")) {
                    // The first joint named root wins for the plain index.
                    if (plain < 0) plain = j;
                    if (torso < 0) torso = j;
                } else if (name.equals("body") && torso < 0) {
                    // The torso index takes whichever of root or body comes first in joint order.
                    torso = j;
                }
            }
            return new int[] { plain, torso };
        });
        return roots[torsoJointNames ? 1 : 0];
    }

    /**
     * Undoes the previous vanilla pose on this model: resets the parts and
     * restores what {@link #afterPose} hid or bent.
     */
    public static void beforePose(class_3879 model) {
        Touch touch = TOUCHED.get(model);
        // active makes the undo run once per afterPose; without it a second call would reset parts
        // posed by vanilla since.
        if (touch == null || !touch.active) return;
        touch.active = false;
        // The parts reset before restore zeroes bends and brings back visibility.
        ModelParts.of(model).resetPose();
        touch.restore();
    }

    /**
     * Applies the entity's body pose and the model's modifiers on top of
     * vanilla's pose, recording what was touched.
     */
    public static void afterPose(class_3879 model, Object entity) {
        // The state lives on the holder, while overlaps and modifiers need the living entity; both
        // are required.
        if (!(entity instanceof VanillaStateHolder holder) || !(entity instanceof class_1309 living)) return;
        VanillaState vanilla = holder.coolcatlib$vanilla();
        if (vanilla == null || VanillaState.skipped(living)) return;
        ModelParts parts = ModelParts.of(model);
        Touch touch = TOUCHED.computeIfAbsent(model, m -> new Touch());
        // Set before any edit, so the next beforePose resets the model even when no joint is
        // applied.
        touch.active = true;

        Animator body = vanilla.animator();
        var pose = body.pose();
        if (pose != null && pose.armature().jointCount() > 0) {
            var settings = vanilla.model();
            var binding = parts.binding(pose.armature(), settings.usesTorsoJointNames());
            boolean mirrored = vanilla.mirrored();
            // Targets and names are indexed by joint, so j reads the joint bound to that part.
            class_630[] targets = mirrored ? binding.mirrored : binding.parts;
            String[] names = mirrored ? binding.mirroredNames : binding.names;
            OverlapRule policy = settings.overlapRule();
            // OVERRIDE never asks the overlaps, so the overlap set is not built for it.
            Set<String> external = policy == OverlapRule.OVERRIDE
                    ? Set.of() : vanilla.overlappingParts(living);
            for (int j = 0; j < targets.length; j++) {
                class_630 part = targets[j];
                if (part == null) continue;
                pose.read(j, VALUES);
                if (!external.isEmpty() && external.contains(names[j])) {
                    // YIELD leaves the part wholly to the other system.
                    if (policy == OverlapRule.YIELD) continue;
                    VALUES[12] = 0f; VALUES[13] = 0f; VALUES[15] = 0f; // SUPPLEMENT: no fade toward rest
                }
                // Mirroring negates the y and z rotations, the x offset and the bend direction.
                if (mirrored) { // mirror the pose across the X axis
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
            var posing = new Posing(parts, touch, living);
            // Modifiers run after the joints so they see and adjust the joint pose; their hides
            // and bends go through touch.
            for (var modifier : modifiers) modifier.modify(posing, vanilla.animator().context());
        }
        // Layers go last so overlays copy the pose after modifiers.
        followLayers(parts, touch);
    }

    /** Copies each base part's pose, bend and hidden state onto its overlay
     *  layer. */
    private static void followLayers(ModelParts parts, Touch touch) {
        for (String[] pair : LAYERS) {
            class_630 part = parts.part(pair[0]);
            class_630 layer = parts.part(pair[1]);
            if (part == null || layer == null) continue;
            layer.method_17138(part);
            BendablePart bend = BendablePart.of(part);
            // Bends are copied only when non-zero; the layer is recorded so restore zeroes it too.
            if (bend.coolcatlib$bendAmount() != 0f) {
                BendablePart.of(layer).coolcatlib$setBend(bend.coolcatlib$bendAmount(),
                        bend.coolcatlib$bendDirection(), bend.coolcatlib$bendStart(), bend.coolcatlib$bendEnd());
                touch.bent.add(layer);
            }
            if (!part.field_3665) touch.hide(layer); // pre-pose restores each layer's own visibility
        }
    }

    private static final String[][] LAYERS = {
            { "head", "hat" },
            { "body", "jacket" },
            { "rightarm", "rightsleeve" },
            { "leftarm", "leftsleeve" },
            { "rightleg", "rightpants" },
            { "leftleg", "leftpants" },
    };

    private static void apply(class_630 part, float[] v, Touch touch) {
        // Fades toward rest by v[12]/v[13], then adds rotation, offset,
        // scale, bend and hide.
        class_5603 rest = part.method_41921();
        float cr = v[12], cp = v[13];
        if (cr > 0) {
            // x and y rotations are subtracted and z added; offsets below use the same signs.
            part.field_3654 = class_3532.method_16439(cr, part.field_3654, rest.field_27705);
            part.field_3675 = class_3532.method_16439(cr, part.field_3675, rest.field_27706);
            part.field_3674 = class_3532.method_16439(cr, part.field_3674, rest.field_27707);
        }
        part.field_3654 -= v[0];
        part.field_3675 -= v[1];
        part.field_3674 += v[2];
        if (cp > 0) {
            part.field_3657 = class_3532.method_16439(cp, part.field_3657, rest.field_27702);
            part.field_3656 = class_3532.method_16439(cp, part.field_3656, rest.field_27703);
            part.field_3655 = class_3532.method_16439(cp, part.field_3655, rest.field_27704);
        }
        part.field_3657 -= v[3];
        part.field_3656 -= v[4];
        part.field_3655 += v[5];
        // Multiply, so identity (v[6..8] == 1) leaves the scale untouched.
        part.field_37938 *= v[6];
        part.field_37939 *= v[7];
        part.field_37940 *= v[8];
        // A zero bend amount leaves the part's bend as it is.
        if (v[9] != 0) touch.bend(part, v[9], v[10]);
        // Any positive hide value hides the part until the next beforePose.
        if (v[16] > 0) touch.hide(part);
    }

    /** Modifier-facing entity pose: part lookup by name, degree-based edits,
     *  and touch recording so hides and bends are undone before the next
     *  pose. */
    private record Posing(ModelParts parts, Touch touch, class_1309 entity) implements VanillaPose {

        @Override
        public @org.jetbrains.annotations.Nullable class_630 part(String name) {
            return this.parts.part(name);
        }

        @Override
        public VanillaPose rotate(String name, float x, float y, float z) {
            class_630 part = this.parts.part(name);
            if (part != null) {
                // Degrees to radians: 90 becomes about 1.5708.
                part.field_3654 += x * 0.017453292F;
                part.field_3675 += y * 0.017453292F;
                part.field_3674 += z * 0.017453292F;
            }
            return this;
        }

        @Override
        public VanillaPose setRotation(String name, float x, float y, float z) {
            class_630 part = this.parts.part(name);
            if (part != null) { // offset from the rest rotation
                class_5603 rest = part.method_41921();
                // Discards both vanilla's and the joints' rotation for this part.
                part.field_3654 = rest.field_27705 + x * 0.017453292F;
                part.field_3675 = rest.field_27706 + y * 0.017453292F;
                part.field_3674 = rest.field_27707 + z * 0.017453292F;
            }
            return this;
        }

        @Override
        public VanillaPose translate(String name, float x, float y, float z) {
            class_630 part = this.parts.part(name);
            if (part != null) { // y is up
                part.field_3657 += x;
                // field_3656 is subtracted, so positive y moves the part up.
                part.field_3656 -= y;
                part.field_3655 += z;
            }
            return this;
        }

        @Override
        public VanillaPose scale(String name, float x, float y, float z) {
            class_630 part = this.parts.part(name);
            if (part != null) {
                part.field_37938 *= x;
                part.field_37939 *= y;
                part.field_37940 *= z;
            }
            return this;
        }

        @Override
        public VanillaPose bend(String name, float degrees, float direction) {
            class_630 part = this.parts.part(name);
            if (part != null) { // adds to the part's current bend
                // The amount adds to the current bend, 0.5 rad plus 30° giving about 1.0236 rad;
                // the direction is replaced.
                this.touch.bend(part, BendablePart.of(part).coolcatlib$bendAmount() + degrees * 0.017453292F,
                        direction * 0.017453292F);
            }
            return this;
        }

        @Override
        public VanillaPose hide(String name) {
            class_630 part = this.parts.part(name);
            if (part != null) this.touch.hide(part);
            return this;
        }
    }

    /** Parts from the model root down to {@code name}, through the shared
     *  structure cache. */
    @org.jetbrains.annotations.Nullable
    static java.util.List<class_630> path(class_3879 model, String name) {
        return ModelParts.of(model).path(name);
    }
}
