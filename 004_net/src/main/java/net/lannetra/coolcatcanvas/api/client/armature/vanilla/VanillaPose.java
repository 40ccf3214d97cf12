package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** A vanilla model's pose, mid-modifier stack. */
@SuppressWarnings("unused")
public interface VanillaPose {

    /** The model part for a name, or {@code null} if it is not one. */
    @Nullable
    ModelPart part(String part);

    /**
     * Applies an extra rotation to a part, composing on top of its vanilla rotation.
     *
     * @param part one of the names this pose resolves.
     * @param x    rotation around x, in degrees.
     * @param y    rotation around y, in degrees.
     * @param z    rotation around z, in degrees.
     */
    VanillaPose rotate(String part, float x, float y, float z);

    /** Overwrites a part's rotation with axis aligned angles, discarding whatever was already set. */
    VanillaPose setRotation(String part, float x, float y, float z);

    /**
     * Shifts a part, composing on top of its vanilla position.
     *
     * @param part one of the names this pose resolves.
     * @param x    shift along x, in model pixels.
     * @param y    shift along y, in model pixels.
     * @param z    shift along z, in model pixels.
     */
    VanillaPose translate(String part, float x, float y, float z);

    /**
     * Scales a part relative to full size.
     *
     * @param part one of the names this pose resolves.
     * @param x    scale along x relative to full size, {@code 1.0} x unchanged.
     * @param y    scale along y relative to full size, {@code 1.0} y unchanged.
     * @param z    scale along z relative to full size, {@code 1.0} z unchanged.
     */
    VanillaPose scale(String part, float x, float y, float z);

    /**
     * Uniformly scales a part.
     *
     * @param part  one of the names this pose resolves.
     * @param scale the uniform scale relative to full size, {@code 1.0} unchanged.
     */
    default VanillaPose scale(String part, float scale) {
        // The same factor goes to all three axes. For example, 2.0 doubles the part in every
        // direction, and 1.0 leaves it unchanged.
        return scale(part, scale, scale, scale);
    }

    /**
     * Bends one of the limb joints, composing on top of the vanilla rest pose.
     *
     * @param part one of the joint names this pose resolves.
     * @param degrees   the bend angle, in degrees.
     * @param direction the direction it bends towards, in degrees.
     */
    VanillaPose bend(String part, float degrees, float direction);

    /**
     * Bends one of the {@link #bend(String, float, float)} joints fore-aft only ({@code y=0}).
     *
     * @param part    one of the {@link #bend(String, float, float)} names.
     * @param degrees fore-aft bend angle.
     */
    default VanillaPose bend(String part, float degrees) {
        // A direction of 0 keeps the bend purely fore-aft. For example, bend("knee", 30) equals
        // bend("knee", 30, 0).
        return bend(part, degrees, 0);
    }

    /**
     * Hides a part.
     *
     * @param part one of the names this pose resolves.
     */
    VanillaPose hide(String part);

    /**
     * The entity being posed.
     */
    LivingEntity entity();

    /**
     * A rotation hook run against the pose; modifiers run in registration order.
     */
    @FunctionalInterface
    interface Modifier {

        /**
         * Implementations change the given pose through its methods. rotate and translate compose
         * while setRotation replaces, so the order of calls, both within one modifier and across
         * modifiers, changes the result.
         */
        void modify(VanillaPose pose, ArmatureContext ctx);
    }
}
