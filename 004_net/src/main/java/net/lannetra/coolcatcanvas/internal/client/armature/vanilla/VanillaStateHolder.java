package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import org.jetbrains.annotations.Nullable;

/**
 * Entities carrying the extraction-computed rig state for their attached
 * vanilla model — built by {@code VanillaArmatures}, read by the pose
 * hooks and the per-frame render hook.
 */
public interface VanillaStateHolder {
    /**
     * Null when the latest extract skipped the entity; extract clears it before any early return.
     */
    @Nullable
    VanillaState coolcatlib$vanilla();

    void coolcatlib$setVanilla(@Nullable VanillaState state);
}
