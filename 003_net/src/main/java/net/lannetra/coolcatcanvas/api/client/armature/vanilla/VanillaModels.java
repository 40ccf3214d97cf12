/*
 * Keeps one VanillaModel per entity type, looked up either directly or through a supplier when the
 * type object is not yet available. Supplier-keyed models wait in PENDING and are folded into
 * MODELS on the next find. Play and stop commands go to an entity's animator through
 * ArmatureInstances, and a list of external overlap checks decides whether other code is animating
 * an entity. The registry methods are synchronized on the class, while the overlap list relies on
 * being copy-on-write.
 */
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
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/** Registry of animated models for vanilla entity types. */
public final class VanillaModels {

    /**
     * This HashMap is touched only inside synchronized methods.
     */
    private static final Map<EntityType<?>, VanillaModel> MODELS = new HashMap<>();
    /**
     * Keyed by the supplier object itself, so two different supplier instances for one type get
     * two models, which are merged when resolved.
     */
    private static final Map<Supplier<? extends EntityType<?>>, VanillaModel> PENDING = new HashMap<>();
    /**
     * Copy-on-write, so hasOverlap iterates a snapshot; a registration made meanwhile neither
     * throws nor shows up in that loop.
     */
    private static final List<AnimationOverlap> EXTERNAL = new CopyOnWriteArrayList<>();

    private VanillaModels() {}

    /** The model for the player entity type. */
    public static VanillaModel player() {
        return of(EntityType.f_20532_);
    }

    /** Returns the one model for the type, creating it on first use. */
    public static synchronized VanillaModel of(EntityType<?> type) {
        return MODELS.computeIfAbsent(type, key -> new VanillaModel());
    }

    /** Resolved on the first lookup, merging into any model already registered for the type. */
    public static synchronized VanillaModel of(Supplier<? extends EntityType<?>> type) {
        // Only the first call for a given supplier creates a model. After find has run, a new call
        // starts a fresh pending entry that is resolved on the next find.
        return PENDING.computeIfAbsent(type, key -> new VanillaModel());
    }

    public static void play(Entity entity, Motion motion) {
        // For a living entity VanillaArmatures.animator is called first and its result dropped;
        // other entities go straight to ArmatureInstances.command.
        if (entity instanceof LivingEntity living) VanillaArmatures.animator(living);
        ArmatureInstances.command(entity, animator -> animator.play(motion));
    }

    public static void play(Entity entity, String layer, Motion motion) {
        if (entity instanceof LivingEntity living) VanillaArmatures.animator(living);
        ArmatureInstances.command(entity, animator -> animator.play(layer, motion));
    }

    public static void stop(Entity entity, String layer) {
        if (entity instanceof LivingEntity living) VanillaArmatures.animator(living);
        ArmatureInstances.command(entity, animator -> animator.stop(layer));
    }

    @Nullable
    public static Animator animator(Entity entity) {
        // Unlike play and stop, this skips the VanillaArmatures.animator call and returns whatever
        // ArmatureInstances.find gives, null included.
        return ArmatureInstances.find(entity);
    }

    /** For mods that animate the entity model themselves. */
    public static void registerOverlap(AnimationOverlap overlap) {
        EXTERNAL.add(overlap);
    }

    /** Whether any registered overlap is animating {@code entity} right now. */
    public static boolean hasOverlap(@Nullable LivingEntity entity) {
        if (entity == null) return false;
        for (AnimationOverlap overlap : EXTERNAL) {
            if (overlap.isAnimating(entity)) return true;
        }
        return false;
    }

    @ApiStatus.Internal
    public static List<AnimationOverlap> overlaps() {
        // Returns the live list, not a copy.
        return EXTERNAL;
    }

    @ApiStatus.Internal
    public static synchronized @Nullable VanillaModel find(EntityType<?> type) {
        if (!PENDING.isEmpty()) { // resolve pending suppliers on first lookup
            PENDING.forEach((supplier, model) -> {
                // supplier.get() is evaluated here and again in the put. If no model exists for
                // the type, the pending model itself is stored; otherwise its settings are copied
                // into the existing one and the pending object leaves the registry.
                VanillaModel existing = MODELS.get(supplier.get());
                if (existing == null) MODELS.put(supplier.get(), model);
                else merge(existing, model);
            });
            // Clearing after the loop makes each supplier resolve once; without it every find
            // would merge the same settings again.
            PENDING.clear();
        }
        return MODELS.get(type);
    }

    private static void merge(VanillaModel into, VanillaModel from) {
        // Animations and the first-person rule carry over only when non-null, and left-handed
        // mirroring and torso joint names only when true. The filter and overlap rule are always
        // passed, the filter as a reference to from's test.
        if (from.animations() != null) into.animations(from.animations());
        from.setups().forEach(into::animate);
        from.modifiers().forEach(into::pose);
        into.attachmentsList().addAll(from.attachments());
        into.when(from::test);
        into.overlapRule(from.overlapRule());
        if (from.mirrorsLeftHanded()) into.mirrorLeftHanded(true);
        if (from.usesTorsoJointNames()) into.torsoJointNames();
        if (from.firstPersonRule() != null) into.firstPersonArms(from.firstPersonRule());
    }
}
