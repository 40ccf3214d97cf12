package net.lannetra.coolcatcanvas.api.client.sound;

import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Filters that reshape how sounds are heard, either set globally under an id or supplied
 * per sound by registered providers.
 */
public final class SoundFilters {

    private SoundFilters() {}

    /** Registers a filter provider; the returned handle removes it again. */
    public static Registration register(SoundFilterProvider provider) {
        return SoundFilterManager.register(provider);
    }

    /** Re-evaluates every registered provider. */
    public static void refresh() {
        SoundFilterManager.refresh();
    }

    /** Sets the global filter under an id, without fading. */
    public static void set(ResourceLocation id, SoundFilter filter) {
        set(id, filter, 0);
    }

    /** Sets the global filter under an id, fading in over the given ticks. */
    public static void set(ResourceLocation id, SoundFilter filter, int fadeTicks) {
        SoundFilterManager.set(id, filter, fadeTicks);
    }

    /** Removes whatever the id last set, without fading. */
    public static void clear(ResourceLocation id) {
        clear(id, 0);
    }

    /** Removes whatever the id last set, the effect fading out over the given ticks. */
    public static void clear(ResourceLocation id, int fadeTicks) {
        SoundFilterManager.clear(id, fadeTicks);
    }

    /** True while a filter is set under the id. */
    public static boolean isSet(ResourceLocation id) {
        return SoundFilterManager.isSet(id);
    }

    /** Handle that removes a registered provider. */
    @FunctionalInterface
    public interface Registration {
        void remove();
    }
}
