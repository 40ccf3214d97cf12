package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.jetbrains.annotations.Nullable;

/**
 * The handle a modifier receives to manipulate a posed vanilla model.
 */
public interface VanillaPose {

    /**
     * Resolve a named model child.
     *
     * @param part a vanilla part name (e.g. {@code "head"} or {@code "left_arm"})
     * @return the posed part or {@code null} for an unknown name
     */
    @Nullable ModelPart part(String part);

    /**
     * Rotate the part.
     *
     * @param part part that will be rotated
     * @param x    rotation around the X axis
     * @param y    rotation around the Y axis
     * @param z    rotation around the Z axis
     */
    VanillaPose rotate(String part, float x, float y, float z);

    /**
     * Set the part's rotation.
     *
     * @param part part that will be rotated
     * @param x    rotation around the X axis
     * @param y    rotation around the Y axis
     * @param z    rotation around the Z axis
     */
    VanillaPose setRotation(String part, float x, float y, float z);

    /**
     * Offset the part.
     *
     * @param part part that will be translated
     * @param x    x offset
     * @param y    y offset
     * @param z    z offset
     */
    VanillaPose translate(String part, float x, float y, float z);

    /**
     * Adjust the model part's size.
     *
     * @param part part that will be scaled
     * @param x    width
     * @param y    height
     * @param z    depth
     */
    VanillaPose scale(String part, float x, float y, float z);

    /**
     * Adjust the model part's size uniformly.
     *
     * @param part  part that will be scaled
     * @param scale size multiplier
     */
    default VanillaPose scale(final String part, final float scale) {
        // Passes one factor to all three axes, so scale(part, 2) equals scale(part, 2, 2, 2).
        return this.scale(part, scale, scale, scale);
    }

    /**
     * Bend a part by some degrees.
     *
     * @param part    part that will be bent
     * @param degrees bend angle, in degrees
     * @param yaw     second bend angle
     */
    VanillaPose bend(String part, float degrees, float yaw);

    /**
     * Bend a part by some degrees, with a second angle of {@code 0}.
     *
     * @param part    part that will be bent
     * @param degrees bend angle, in degrees
     */
    default VanillaPose bend(final String part, final float degrees) {
        // Shorthand for a single-angle bend: bend(part, 30) equals bend(part, 30, 0).
        return this.bend(part, degrees, 0F);
    }

    /**
     * Hide the model part.
     *
     * @param part part to hide
     */
    VanillaPose hide(String part);

    /**
     * The current render state for state-aware poses.
     */
    LivingEntityRenderState state();

    /**
     * A transform applied to a posed vanilla model.
     */
    @FunctionalInterface
    interface Modifier {

        /**
         * Receives the pose handle together with the armature context. Nothing is returned, so all
         * changes must go through the pose methods.
         */
        void modify(VanillaPose pose, ArmatureContext context);
    }
}
