package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The recipe for one entity type. The first-person arm opt-in lives here
 * ({@link #firstPersonArms}), a {@code null} rule means off, so the hand stays vanilla.
 */
@SuppressWarnings("unused")
public final class VanillaModel {

    private @Nullable Armature animations;
    private final List<Consumer<Animator>> setups = new ArrayList<>();
    private final List<VanillaPose.Modifier> modifiers = new ArrayList<>();
    private final List<VanillaAttachment> attachments = new ArrayList<>();
    private final List<Predicate<LivingEntity>> filters = new ArrayList<>();
    /**
     * YIELD is the default until overlapRule is called.
     */
    private OverlapRule external = OverlapRule.YIELD;
    private boolean mirrorLeftHanded;
    private boolean torsoJointNames;
    private @Nullable Predicate<Animator> firstPerson;

    VanillaModel() {
    }

    /** The armature this model plays, its recipe applies to this model's entity type and can be shared across many. */
    public VanillaModel animations(Armature armature) {
        this.animations = armature;
        return this;
    }

    /** Registers layers on this model's {@link Animator}. */
    public VanillaModel animate(Consumer<Animator> setup) {
        setups.add(setup);
        return this;
    }

    /** A custom rotation hook, run against a {@link VanillaPose}. */
    public VanillaModel pose(VanillaPose.Modifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    /** Hides the named vanilla parts. */
    public VanillaModel hide(String... parts) {
        // The varargs array is captured. Names are looked up on each run of the modifier, not when
        // hide is called.
        return pose((pose, ctx) -> {
            for (String part : parts) pose.hide(part);
        });
    }

    /** Uniformly scales a part. */
    public VanillaModel scale(String part, float scale) {
        // Each helper appends one modifier, so the calls run in the order they were made. Repeated
        // calls for the same part all apply.
        return pose((pose, ctx) -> pose.scale(part, scale));
    }

    /** Rotates a part, composing on top of its vanilla rotation. */
    public VanillaModel rotate(String part, float x, float y, float z) {
        return pose((pose, ctx) -> pose.rotate(part, x, y, z));
    }

    /** Translates a part, composing on top of its vanilla position. */
    public VanillaModel translate(String part, float x, float y, float z) {
        return pose((pose, ctx) -> pose.translate(part, x, y, z));
    }

    /**
     * Attaches a separate full {@link Armature} under a vanilla part and returns a builder for tuning it.
     */
    public VanillaAttachment attach(String part, Armature armature) {
        VanillaAttachment attachment = new VanillaAttachment(part, armature);
        // The returned builder is the instance stored in the list, so tuning it after this call
        // still changes the registered attachment.
        attachments.add(attachment);
        return attachment;
    }

    /** Only animate this model for entities the predicate matches, defaults to every instance of the type. */
    public VanillaModel when(Predicate<LivingEntity> filter) {
        // Filters build up and must all pass. With none registered, every entity of the type
        // passes.
        filters.add(filter);
        return this;
    }

    /** Sets how this model defers to an external {@link AnimationOverlap}, defaults to {@link OverlapRule#YIELD}. */
    public VanillaModel overlapRule(OverlapRule rule) {
        this.external = rule;
        return this;
    }

    /** Mirror the model around x for a left-handed player. */
    public VanillaModel mirrorLeftHanded(boolean mirror) {
        this.mirrorLeftHanded = mirror;
        return this;
    }

    /**
     * Opts this model into the torso joint names looked up on {@link VanillaPose}.
     */
    public VanillaModel torsoJointNames() {
        // There is no way to turn this flag back off once it is set.
        this.torsoJointNames = true;
        return this;
    }

    /**
     * Shows the animated arms in first person while any layer of the animator is playing; {@code false} turns it off.
     */
    public VanillaModel firstPersonArms(boolean show) {
        // Passing false sets the rule to null. This also drops any custom predicate set by the
        // overload below.
        this.firstPerson = show ? FirstPersonArms.WHILE_PLAYING : null;
        return this;
    }

    /**
     * Show per animator.
     *
     * @param when return {@code true} for the animator whose arms should be shown.
     */
    public VanillaModel firstPersonArms(Predicate<Animator> when) {
        // This replaces the current rule, including the WHILE_PLAYING default.
        this.firstPerson = when;
        return this;
    }

    /** The first-person-arm rule, {@code null} when off. */
    @Nullable Predicate<Animator> firstPersonRule() {
        return firstPerson;
    }

    /** @apiNote Internal. */
    @ApiStatus.Internal
    public boolean showsFirstPersonArms(Animator animator) {
        // A null rule means the arms stay vanilla for every animator.
        return firstPerson != null && firstPerson.test(animator);
    }

    /** Whether this model opts into torso joints. @apiNote Internal. */
    @ApiStatus.Internal
    public boolean usesTorsoJointNames() {
        return torsoJointNames;
    }

    /** Whether this model mirrors around x for a left-handed player. @apiNote Internal. */
    @ApiStatus.Internal
    public boolean mirrorsLeftHanded() {
        return mirrorLeftHanded;
    }

    /** This model's external-overlap rule. @apiNote Internal. */
    @ApiStatus.Internal
    public OverlapRule overlapRule() {
        return external;
    }

    /** The armature this model plays, or {@code null} until set. @apiNote Internal. */
    @ApiStatus.Internal
    public @Nullable Armature animations() {
        return animations;
    }

    /** The registered setups. @apiNote Internal. */
    @ApiStatus.Internal
    public List<Consumer<Animator>> setups() {
        // These are read-only views over the live lists, not copies, so they reflect later
        // registrations.
        return Collections.unmodifiableList(setups);
    }

    /** The registered pose modifiers. @apiNote Internal. */
    @ApiStatus.Internal
    public List<VanillaPose.Modifier> modifiers() {
        return Collections.unmodifiableList(modifiers);
    }

    /** The registered attachments. @apiNote Internal. */
    @ApiStatus.Internal
    public List<VanillaAttachment> attachments() {
        return Collections.unmodifiableList(attachments);
    }

    /// see [VanillaModels#merge].
    List<VanillaAttachment> attachmentsList() {
        // This is the mutable backing list, so merge can append attachments directly.
        return attachments;
    }

    /** Whether this model plays for the entity, every filter must pass. @apiNote Internal. */
    @ApiStatus.Internal
    public boolean test(LivingEntity entity) {
        // An empty filter list passes every entity.
        for (Predicate<LivingEntity> filter : filters) {
            if (!filter.test(entity)) return false;
        }
        return true;
    }

    private static final class FirstPersonArms {
        /**
         * This is true as soon as any layer is playing. An animator with no layers gives false.
         */
        static final Predicate<Animator> WHILE_PLAYING = animator -> {
            for (var layer : animator.layers()) {
                if (layer.isPlaying()) return true;
            }
            return false;
        };
    }

}
