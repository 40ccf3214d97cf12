package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One rift, tracked from the moment it opened until it is gone.
 */
public interface Rift {

    /** How the rift looks. */
    RiftSpec spec();

    /** Where it opened. */
    Vec3 position();

    /** Which part of its life it's in. */
    Phase phase();

    /** Openness at this partial tick, 0 to 1. */
    float openness(float partialTick);

    /** Points the rift at something to face, or {@code null} for none. */
    Rift facing(@Nullable Vec3 target);

    /** Takes the rift down through its closing. */
    void close();

    /** Removes the rift on the spot. */
    void remove();

    /** The part of a rift's life it's in. */
    enum Phase {
        /** The rift is opening. */
        OPENING,
        /** The rift is fully open. */
        OPEN,
        /** The rift is in the process of closing. */
        CLOSING,
        /** The rift is gone. */
        GONE
    }
}
