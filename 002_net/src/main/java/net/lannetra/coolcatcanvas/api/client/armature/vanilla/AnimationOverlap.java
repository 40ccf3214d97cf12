package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

import java.util.Set;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

/**
 * A rule describing which parts of a vanilla entity overlap with a custom animation.
 */
public interface AnimationOverlap {

    /**
     * Vanilla model part names that overlap with this animating entity.
     *
     * @param state the current render state
     * @return overlapping part names
     */
    Set<String> overlappingParts(LivingEntityRenderState state);

    /**
     * Whether the entity is currently animating under this rule.
     *
     * @param entity the entity being rendered
     * @return {@code true} if the entity is animating
     */
    boolean isAnimating(LivingEntity entity);

    /**
     * Whether the vanilla draw should be skipped. Defaults to {@code false}.
     *
     * @param state the current render state
     * @return {@code true} if the vanilla draw should be skipped
     */
    default boolean skipsDraw(final LivingEntityRenderState state) {
        // Returning false keeps the vanilla draw, so a rule only skips drawing when it overrides
        // this. Rules that only report overlapping parts or animation state leave the vanilla
        // model rendering.
        return false;
    }
}
