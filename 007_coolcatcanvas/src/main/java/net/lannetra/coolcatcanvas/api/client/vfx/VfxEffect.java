package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * What VfxEffects.play runs for a registered id. It is given the client level and the caller's
 * params.
 */
@FunctionalInterface
public interface VfxEffect {

    /**
     * Plays the effect in the given level.
     *
     * @param level the level to play in
     * @param params the params to use
     */
    void play(ClientLevel level, VfxParams params);
}
