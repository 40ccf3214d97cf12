package net.lannetra.coolcatcanvas.api.client.sound;

import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Registry facade for client {@link SoundFilter sound filters}.
 * <p>
 * Register a {@link SoundFilterProvider}, or set and clear keyed local effects with an optional fade.
 */
public final class SoundFilters {

    private SoundFilters() {}

    /**
     * Registers a provider. Returns a handle that removes the provider again when invoked.
     *
     * @param provider the provider to register
     * @return a {@link Registration} whose {@link Registration#remove()} unregisters the provider
     */
    public static Registration register(SoundFilterProvider provider) {
        // Keep the returned handle. This facade offers no other way to remove the provider.
        return SoundFilterManager.register(provider);
    }

    /**
     * Triggers a refresh of the applied sound filters.
     */
    public static void refresh() {
        // Call this after a provider's result would change, so the applied filters are recomputed.
        SoundFilterManager.refresh();
    }

    /**
     * Sets (or replaces) the local effect under {@code id}, taking effect instantly.
     *
     * @param id     the caller-owned key
     * @param effect the filter to apply
     */
    public static void set(ResourceLocation id, SoundFilter effect) {
        set(id, effect, 0);
    }

    /**
     * Sets (or replaces) the local effect under {@code id}, easing in over {@code fadeTicks} client ticks.
     *
     * @param fadeTicks the fade-in duration
     */
    public static void set(ResourceLocation id, SoundFilter effect, int fadeTicks) {
        // A fadeTicks of 0 applies the effect at once, and the two-argument overload relies on
        // that. Calling set again with the same id replaces the earlier effect.
        SoundFilterManager.set(id, effect, fadeTicks);
    }

    /**
     * Clears the effect under {@code id} instantly.
     */
    public static void clear(ResourceLocation id) {
        // This uses a zero fade, so both clear paths go through one implementation.
        clear(id, 0);
    }

    /**
     * Clears the effect under {@code id}, easing it out over {@code fadeTicks} client ticks.
     *
     * @param fadeTicks the fade-out duration
     */
    public static void clear(ResourceLocation id, int fadeTicks) {
        // The id is the same caller-owned key that was given to set.
        SoundFilterManager.clear(id, fadeTicks);
    }

    /**
     * {@code true} when a local effect is set under {@code id}.
     */
    public static boolean isSet(ResourceLocation id) {
        // This reports only effects keyed by set. It does not report providers added through
        // register.
        return SoundFilterManager.isSet(id);
    }

    /**
     * Handle returned by {@link #register} for later removal.
     */
    @FunctionalInterface
    public interface Registration {

        /**
         * Unregisters the provider this handle was returned for.
         */
        void remove();

    }

}
