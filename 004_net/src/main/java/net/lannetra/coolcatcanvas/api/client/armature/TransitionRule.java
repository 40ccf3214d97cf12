package net.lannetra.coolcatcanvas.api.client.armature;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.armature.Transition;

import org.jetbrains.annotations.Nullable;

/**
 * Picks the fade for each play request; receives the <i>current</i> motion's
 * name (null when idle) so the choice can depend on direction.
 */
@FunctionalInterface
public interface TransitionRule {
    /**
     * May return null, so callers cannot assume that a transition is always chosen.
     */
    @Nullable Transition choose(@Nullable String from, Motion to, ArmatureContext ctx);
}
