package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

/**
 * Lets third-party mods decide when our skeletal motions must step back. When {@link #isAnimating}
 * returns {@code true} for an entity, our animation system backs off on the named model parts so the
 * external animation takes over.
 */
public interface AnimationOverlap {

    /**
     * The model part names this mod is also animating on the given entity. Empty when there is no
     * conflict, the part names follow the entity's model (e.g. {@code "body"}, {@code "head"},
     * {@code "right_arm"}, {@code "left_leg"}).
     */
    Set<String> overlappingParts(LivingEntity entity);

    /**
     * Whether the given entity is currently being animated by this mod. Our system stays out of the
     * way for as long as this returns {@code true}.
     */
    boolean isAnimating(LivingEntity entity);

    /**
     * When this returns {@code true} our skeletal renderer should skip drawing the entity entirely.
     */
    default boolean skipsDraw(LivingEntity entity) {
        // The default keeps the entity drawn even while isAnimating is true. An overlap that also
        // needs the draw skipped must override this.
        return false;
    }
}
