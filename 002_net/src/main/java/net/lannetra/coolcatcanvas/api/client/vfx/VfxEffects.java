package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.resources.ResourceLocation;

/**
 * A registry of vfx effects that can be played by id.
 */
public final class VfxEffects {

    private VfxEffects() {}

    /** Registers an effect under an id, to be played by {@link #play}. */
    public static void register(ResourceLocation id, VfxEffect effect) {
        VfxManager.registerEffect(id, effect);
    }

    /** Forgets the effect registered under an id. */
    public static void unregister(ResourceLocation id) {
        VfxManager.unregisterEffect(id);
    }

    /** Plays the effect registered to the id with the given parameters. */
    public static boolean play(ResourceLocation id, VfxParams params) {
        return VfxManager.playEffect(id, params);
    }
}
