package net.lannetra.coolcatcanvas.api.client.sound;

import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

/**
 * Decides the {@link SoundFilter} to apply to a sound. Register one with {@link SoundFilters#register}. Return
 * {@link SoundFilter#NONE} to leave the sound untouched.
 * <p>
 * For the common case of a filter that only applies to positional sounds, wrap a position function in
 * {@link #inWorld}.
 */
@FunctionalInterface
public interface SoundFilterProvider {

    /**
     * Computes the filter for one sound.
     *
     * @param sound the snapshot of the sound
     * @return how to filter it; {@link SoundFilter#NONE} to leave it untouched
     */
    SoundFilter filter(SoundContext sound);

    /**
     * Builds a provider that applies {@code filter} only to sounds played in the world (from a position), and leaves
     * relative sounds untouched.
     *
     * @param filter a function from the sound's world position to its filter
     */
    static SoundFilterProvider inWorld(Function<Vec3, SoundFilter> filter) {
        // Relative sounds get NONE without calling filter, so filter only ever receives world
        // positions.
        return sound -> sound.relative() ? SoundFilter.NONE : filter.apply(sound.position());
    }

}
