package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Effects worth naming: a flash, a trail, a town's worth of campfires.
 *
 * <pre>{@code
 * VfxEffects.register(FLEE_CROWD, (level, params) -> {
 *     for (Vec3 at : crowd(params, 8)) level.addParticle(FLEE_DUST, at...);
 * });
 *
 * VfxEffects.play(FLEE_CROWD, params);
 * }</pre>
 */
public final class VfxEffects {

    /**
     * Static entry point only, never instantiated.
     */
    private VfxEffects() {}

    /**
     * Names an effect.
     *
     * @param id the effect's id
     * @param effect the effect
     */
    public static void register(ResourceLocation id, VfxEffect effect) {
        // The effect is stored under its id.
        VfxManager.registerEffect(id, effect);
    }

    /**
     * Forgets an effect.
     *
     * @param id the effect's id
     */
    public static void unregister(ResourceLocation id) {
        VfxManager.unregisterEffect(id);
    }

    /**
     * Plays a named effect.
     *
     * @param id the effect's id
     * @param params the params to use
     * @return {@code true} if the effect was found and played, {@code false} otherwise
     */
    public static boolean play(ResourceLocation id, VfxParams params) {
        // False when no effect is registered under the id.
        return VfxManager.playEffect(id, params);
    }
}
