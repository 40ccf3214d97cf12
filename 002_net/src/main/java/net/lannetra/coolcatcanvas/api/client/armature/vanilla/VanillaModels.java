package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureInstances;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Entry point for attaching Armatures and animations on top of vanilla entity models.
 */
public final class VanillaModels {

    /**
     * MODELS and PENDING are only touched inside synchronized methods. EXTERNAL is copy-on-write,
     * so registering a rule while hasOverlap iterates needs no lock.
     */
    private static final Map<EntityType<?>, VanillaModel> MODELS = new HashMap<>();
    /**
     * Keys compare by supplier object, so two suppliers for the same type get separate models.
     * find merges them once the types resolve.
     */
    private static final Map<Supplier<? extends EntityType<?>>, VanillaModel> PENDING = new HashMap<>();
    private static final List<AnimationOverlap> EXTERNAL = new CopyOnWriteArrayList<>();

    private VanillaModels() {
    }

    /**
     * @return model for the player entity type
     */
    public static VanillaModel player() {
        return of(EntityTypes.PLAYER);
    }

    /**
     * Returns or creates the model for an entity type.
     *
     * @param type the entity type
     * @return editable model instance
     */
    public static synchronized VanillaModel of(final EntityType<?> type) {
        // The same type always returns the same model instance, so repeated calls keep editing one
        // model.
        return MODELS.computeIfAbsent(type, t -> new VanillaModel());
    }

    /**
     * Lazily attach to an entity type. Use when that entity type is registered elsewhere.
     *
     * @param type supplier for the entity type
     * @return deferred model instance merged when the type resolves
     */
    public static synchronized VanillaModel of(final Supplier<? extends EntityType<?>> type) {
        return PENDING.computeIfAbsent(type, t -> new VanillaModel());
    }

    /**
     * Play an animation clip on an entity's animator.
     *
     * @param entity any entity
     * @param motion clip to play
     */
    public static void play(final Entity entity, final Motion motion) {
        // For living entities VanillaArmatures.animator runs before the command is sent. Any other
        // entity goes straight to ArmatureInstances.
        if (entity instanceof final LivingEntity living) {
            VanillaArmatures.animator(living);
        }
        ArmatureInstances.command(entity, animator -> animator.play(motion));
    }

    /**
     * Play an animation clip on a layer of an entity's animator.
     *
     * @param entity any entity
     * @param layer  layer name
     * @param motion clip to play
     */
    public static void play(final Entity entity, final String layer, final Motion motion) {
        if (entity instanceof final LivingEntity living) {
            VanillaArmatures.animator(living);
        }
        ArmatureInstances.command(entity, animator -> animator.play(layer, motion));
    }

    /**
     * Stop an animation layer on an entity.
     *
     * @param entity any entity
     * @param layer  layer name to stop
     */
    public static void stop(final Entity entity, final String layer) {
        if (entity instanceof final LivingEntity living) {
            VanillaArmatures.animator(living);
        }
        ArmatureInstances.command(entity, animator -> animator.stop(layer));
    }

    /**
     * Find the animator attached to an entity.
     *
     * @param entity any entity
     * @return animator or {@code null} if none is found
     */
    public static @Nullable Animator animator(final Entity entity) {
        // Returns null when no animator is found for the entity.
        return ArmatureInstances.find(entity);
    }

    /**
     * Register a global overlap rule.
     *
     * @param overlap rule to add
     */
    public static void registerOverlap(final AnimationOverlap overlap) {
        EXTERNAL.add(overlap);
    }

    /**
     * Whether any registered overlap rule is currently animating the given entity.
     *
     * @param entity the entity
     * @return {@code true} if animating from any rule
     */
    public static boolean hasOverlap(final @Nullable LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        for (final AnimationOverlap overlap : EXTERNAL) {
            if (overlap.isAnimating(entity)) {
                return true;
            }
        }
        return false;
    }

    @ApiStatus.Internal
    public static List<AnimationOverlap> overlaps() {
        // Returns the live copy-on-write list, not a snapshot.
        return EXTERNAL;
    }

    @ApiStatus.Internal
    public static synchronized @Nullable VanillaModel find(final EntityType<?> type) {
        // Pending suppliers resolve lazily on the first find, when their types can be read. A type
        // that already has a model gets the deferred one merged in. Clearing afterwards means each
        // deferred model merges only once. supplier.get() is called again on insert.
        if (!PENDING.isEmpty()) {
            PENDING.forEach((supplier, model) -> {
                final VanillaModel existing = MODELS.get(supplier.get());
                if (existing == null) {
                    MODELS.put(supplier.get(), model);
                } else {
                    merge(existing, model);
                }
            });
            PENDING.clear();
        }
        return MODELS.get(type);
    }

    /**
     * Animations and the first-person rule are copied only when set. Setups, modifiers and
     * attachments are appended. The mirror and torso flags can only be turned on, never off. The
     * filter and overlap rule are passed through as they are.
     */
    private static void merge(final VanillaModel into, final VanillaModel from) {
        if (from.animations() != null) {
            into.animations(from.animations());
        }
        from.setups().forEach(into::animate);
        from.modifiers().forEach(into::pose);
        into.attachmentsList().addAll(from.attachments());
        into.when(from::test);
        into.overlapRule(from.overlapRule());
        if (from.mirrorsLeftHanded()) {
            into.mirrorLeftHanded(true);
        }
        if (from.usesTorsoJointNames()) {
            into.torsoJointNames();
        }
        if (from.firstPersonRule() != null) {
            into.firstPersonArms(from.firstPersonRule());
        }
    }
}
