package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A rift alive in the world: opening, pulsing, and closing itself when its time comes - or sooner, if told to.
 *
 * <p>A handle rather than a snapshot: ask it where it's at and how far open it is, tell it to close, or remove it outright.</p>
 */
public interface Rift {

    /**
     * The recipe this rift was opened from.
     */
    RiftSpec spec();

    /**
     * The centre of its plane.
     */
    Vec3 position();

    /**
     * Where it is now in its life, as one of the Phase values below.
     */
    Phase phase();

    /**
     * How wide the portal currently is, from 0 (not started) to 1 (fully open).
     *
     * @param partialTick the partial tick
     * @return the openness this frame
     */
    float openness(float partialTick);

    /**
     * Turns the plane to face somewhere, or back to the portal's own facing when given {@code null}.
     *
     * @param target the point to face, or {@code null} to go back
     * @return this, for chaining
     */
    Rift facing(@Nullable Vec3 target);

    /**
     * Begins closing now.
     */
    void close();

    /**
     * Removes the rift immediately: the escape hatch when the thing it was advertising goes away underneath it.
     */
    void remove();

    /** Where a rift is in its life. */
    enum Phase {
        /**
         * Names only. Nothing here ties a phase to an ordinal value.
         */
        OPENING, OPEN, CLOSING, GONE
    }
}
