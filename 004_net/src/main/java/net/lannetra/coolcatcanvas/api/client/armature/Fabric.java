/*
 * Defines nine named cloth presets, each holding nine float parameters that other code in the
 * package reads directly from the package-private fields. Presets can also be looked up by a
 * loosely typed name.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Locale;

/**
 * Fabric presets: physical parameters for cloth-like secondary motion.
 */
public enum Fabric {
    /**
     * Values are given in constructor order: mass, damping, gravity, airDrag, flutter, stretch,
     * bend, linkStiffness, follow.
     */
    SILK(0.40f, 3.0f, 3.0f, 0.090f, 0.70f, 0.020f, 0.0f, 0.25f, 0.60f),
    LINEN(0.70f, 4.5f, 3.8f, 0.060f, 0.35f, 0.030f, 1.5f, 0.30f, 0.70f),
    COTTON(0.90f, 5.5f, 4.2f, 0.050f, 0.22f, 0.025f, 2.5f, 0.35f, 0.75f),
    WOOL(1.30f, 6.5f, 5.0f, 0.035f, 0.10f, 0.020f, 4.0f, 0.45f, 0.80f),
    CANVAS(1.60f, 7.5f, 6.0f, 0.030f, 0.05f, 0.010f, 8.0f, 0.55f, 0.85f),
    LEATHER(2.00f, 8.5f, 7.0f, 0.020f, 0.00f, 0.000f, 14.0f, 0.70f, 0.90f),
    RAGS(0.70f, 3.5f, 4.5f, 0.070f, 0.55f, 0.050f, 0.0f, 0.20f, 0.50f),
    LEAVES(0.60f, 4.0f, 3.5f, 0.070f, 0.45f, 0.040f, 1.0f, 0.30f, 0.65f),
    CORD(0.25f, 3.0f, 4.0f, 0.040f, 0.15f, 0.000f, 0.0f, 0.30f, 0.55f);

    final float mass;
    final float damping;
    final float gravity;
    final float airDrag;
    final float flutter;
    final float stretch;
    final float bend;
    final float linkStiffness;
    final float follow;

    Fabric(float mass, float damping, float gravity, float airDrag,
           float flutter, float stretch, float bend, float linkStiffness, float follow) {
        this.mass = mass;
        this.damping = damping;
        this.gravity = gravity;
        this.airDrag = airDrag;
        this.flutter = flutter;
        this.stretch = stretch;
        this.bend = bend;
        this.linkStiffness = linkStiffness;
        this.follow = follow;
    }

    /** A preset by name (case-insensitive, trimmed), or null. */
    public static Fabric byName(String s) {
        try {
            // Trimming and upper-casing with Locale.ROOT lets " silk " resolve to SILK under any
            // default locale. A null argument throws NullPointerException here, which is not
            // caught.
            return Fabric.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unmatched name, including an empty
            // string, and that becomes a null result.
            return null;
        }
    }

}
