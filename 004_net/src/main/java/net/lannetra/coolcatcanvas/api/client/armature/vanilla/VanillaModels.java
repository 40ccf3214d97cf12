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

/**
 * Attaches skeletal motions to vanilla entities, it overlays a rig and a set of motions
 * onto a vanilla player or living entity model without baking a full replacement model.
 */
@SuppressWarnings("unused")
public final class VanillaModels {

    /**
     * MODELS and PENDING are only touched inside synchronized methods. EXTERNAL is copy-on-write,
     * so hasOverlap can iterate it without the lock while registrations happen.
     */
    private static final Map<EntityType<?>, VanillaModel> MODELS = new HashMap<>();
    private static final Map<Supplier<? extends EntityType<?>>, VanillaModel> PENDING = new HashMap<>();
    private static final List<AnimationOverlap> EXTERNAL = new CopyOnWriteArrayList<>();

    private VanillaModels() {
    }

    public static VanillaModel player() {
        return of(EntityType.PLAYER);
    }

    /**
     * The recipe for an entity type, created on first access and shared across every instance.
     *
     * @param type any entity type, including modded ones.
     */
    public static synchronized VanillaModel of(EntityType<?> type) {
        return MODELS.computeIfAbsent(type, t -> new VanillaModel());
    }

    /** The {@link Supplier} overload of {@link #of(EntityType)} */
    public static synchronized VanillaModel of(Supplier<? extends EntityType<?>> type) {
        // The supplier is not called here. It is used as the map key, and two different suppliers
        // for the same type give two models that find later merges.
        return PENDING.computeIfAbsent(type, t -> new VanillaModel());
    }

    /** Plays a {@link Motion} on a single entity. */
    public static void play(Entity entity, Motion motion) {
        if (entity instanceof LivingEntity living) VanillaArmatures.animator(living);
        ArmatureInstances.command(entity, animator -> animator.play(motion));
    }

    /**
     * Plays a {@link Motion} on a single entity, layered under {@code layer}.
     */
    public static void play(Entity entity, String layer, Motion motion) {
        if (entity instanceof LivingEntity living) VanillaArmatures.animator(living);
        ArmatureInstances.command(entity, animator -> animator.play(layer, motion));
    }

    /** Stops the motion on {@code layer} of a single entity. */
    public static void stop(Entity entity, String layer) {
        if (entity instanceof LivingEntity living) VanillaArmatures.animator(living);
        ArmatureInstances.command(entity, animator -> animator.stop(layer));
    }

    /** The {@link Animator} driving this entity, or {@code null} if there is none. */
    public static @Nullable Animator animator(Entity entity) {
        return ArmatureInstances.find(entity);
    }

    /**
     * Registers an {@link AnimationOverlap}. Called once, typically from mod setup.
     */
    public static void registerOverlap(AnimationOverlap overlap) {
        EXTERNAL.add(overlap);
    }

    /** Whether any registered {@link AnimationOverlap} is driving the given entity. @param entity may be {@code null}, which always gives {@code false}. */
    public static boolean hasOverlap(@Nullable LivingEntity entity) {
        // A null entity never counts as overlapped.
        if (entity == null) return false;
        for (AnimationOverlap overlap : EXTERNAL) {
            if (overlap.isAnimating(entity)) return true;
        }
        return false;
    }

    /**
     * The external overlaps. Returns the live list, later registrations are seen immediately.
     *
     * @apiNote Internal
     */
    @ApiStatus.Internal
    public static List<AnimationOverlap> overlaps() {
        // Callers can iterate this list without locking. Later registrations show up on the next
        // iteration.
        return EXTERNAL;
    }

    /**
     * The recipe for an entity type, or {@code null} if none was registered.
     *
     * @apiNote Internal - resolves {@link Supplier} keyed models into the plain entity type map the first time any is looked up, merging them on conflict.
     */
    @ApiStatus.Internal
    public static synchronized @Nullable VanillaModel find(EntityType<?> type) {
        if (!PENDING.isEmpty()) {
            PENDING.forEach((supplier, model) -> {
                // get() is called twice, so the supplier must return the same type both times.
                VanillaModel existing = MODELS.get(supplier.get());
                if (existing == null) MODELS.put(supplier.get(), model);
                else merge(existing, model);
            });
            // After clearing, later of(Supplier) calls fill PENDING again and are resolved by the
            // next find.
            PENDING.clear();
        }
        return MODELS.get(type);
    }

    private static void merge(VanillaModel into, VanillaModel from) {
        // The pending model's armature replaces the existing one only when it was set.
        if (from.animations() != null) into.animations(from.animations());
        from.setups().forEach(into::animate);
        from.modifiers().forEach(into::pose);
        into.attachmentsList().addAll(from.attachments());
        // The pending model's filters are added as one combined predicate, so both filter sets
        // must pass.
        into.when(from::test);
        // The pending model's rule always overwrites, even if it was left at the YIELD default.
        into.overlapRule(from.overlapRule());
        // Boolean flags are OR-ed, so a flag set on either side stays set.
        if (from.mirrorsLeftHanded()) into.mirrorLeftHanded(true);
        if (from.usesTorsoJointNames()) into.torsoJointNames();
        // The first-person rule is copied only when the pending model has one.
        if (from.firstPersonRule() != null) into.firstPersonArms(from.firstPersonRule());
    }
}
