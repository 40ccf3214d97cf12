package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.class_2960;

/**
 * A <b>client-side</b> registry of {@link VfxEffect}s keyed by id.
 */
public final class VfxEffects {

    /**
     * No instances. Every method is static and forwards to VfxManager.
     */
    private VfxEffects() {
    }

    /** Register an {@link VfxEffect} under {@code id}. */
    public static void register(class_2960 id, VfxEffect effect) {
        VfxManager.registerEffect(id, effect);
    }

    /** Remove a registered effect. */
    public static void unregister(class_2960 id) {
        VfxManager.unregisterEffect(id);
    }

    /** Play the effect registered at {@code id}; returns the manager's result. */
    public static boolean play(class_2960 id, VfxParams params) {
        // The boolean comes straight from VfxManager; this class adds no check on id or params.
        return VfxManager.playEffect(id, params);
    }
}
