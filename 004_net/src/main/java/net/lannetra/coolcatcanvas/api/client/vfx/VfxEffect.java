package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.minecraft.class_638;

/**
 * A client-side effect played from a set of {@link VfxParams}.
 */
@FunctionalInterface
public interface VfxEffect {
    /** Play this effect in {@code level} as described by {@code params}. */
    void play(class_638 level, VfxParams params);
}
