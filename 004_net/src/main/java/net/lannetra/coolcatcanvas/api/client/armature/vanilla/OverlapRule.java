package net.lannetra.coolcatcanvas.api.client.armature.vanilla;

/** How our model defers to an external {@link AnimationOverlap} for shared parts. */
public enum OverlapRule {
    /** Ignore the external claim; our model plays as normal. */
    YIELD,
    /** Defer the shared parts but keep the rest of the model playing. */
    OVERRIDE,
    /** Skip the entire model draw, so our full model doesn't intersect the external one. */
    ADD
}
