/*
 * Immutable record of one animation event, with its kind, layer, clip, effect, optional locator,
 * time and context, passed to a Listener.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import org.jetbrains.annotations.Nullable;

public record ArmatureEvent(Kind kind, String layer, String clip, String effect, @Nullable String locator, float time,
                            ArmatureContext context) {
    public enum Kind {SOUND, PARTICLE, INSTRUCTION}

    @FunctionalInterface
    public
    interface Listener {
        void onEvent(ArmatureEvent event);
    }
}
