package net.lannetra.coolcatcanvas.api.utils;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * <b>The named easing registry.</b> Lets an {@link Easing} be written by name ({@code "quad_out"})
 * through {@link #CODEC}. The built-in curves are pre-registered, and further curves can be added
 * with {@link #register}. Names are case-insensitive.
 */
public final class Easings {

    /**
     * Both maps must stay declared above the static block because initializers run in textual
     * order, so register would otherwise see null maps. The linked map keeps registration order
     * for names().
     */
    private static final Map<String, Easing> BY_NAME = new LinkedHashMap<>();
    /**
     * Keyed by identity, so two distinct instances never share an entry even if they compare
     * equal.
     */
    private static final Map<Easing, String> NAMES = new IdentityHashMap<>();

    static {
        register("linear", Easing.LINEAR);
        register("step", Easing.STEP);
        register("smooth", Easing.SMOOTH);
        register("sine_in", Easing.SINE_IN);
        register("sine_out", Easing.SINE_OUT);
        register("sine_in_out", Easing.SINE_IN_OUT);
        register("quad_in", Easing.QUAD_IN);
        register("quad_out", Easing.QUAD_OUT);
        register("quad_in_out", Easing.QUAD_IN_OUT);
        register("cubic_in", Easing.CUBIC_IN);
        register("cubic_out", Easing.CUBIC_OUT);
        register("cubic_in_out", Easing.CUBIC_IN_OUT);
        register("quart_in", Easing.QUART_IN);
        register("quart_out", Easing.QUART_OUT);
        register("quart_in_out", Easing.QUART_IN_OUT);
        register("expo_in", Easing.EXPO_IN);
        register("expo_out", Easing.EXPO_OUT);
        register("expo_in_out", Easing.EXPO_IN_OUT);
        register("back_in", Easing.BACK_IN);
        register("back_out", Easing.BACK_OUT);
        register("back_in_out", Easing.BACK_IN_OUT);
        register("elastic_out", Easing.ELASTIC_OUT);
        register("bounce_out", Easing.BOUNCE_OUT);
    }

    private Easings() {}

    /**
     * Name a curve so codecs can address it. Re-registering the same name with the same instance
     * is a no-op; a different instance under a taken name throws. A curve keeps the first name it
     * was registered with.
     */
    public static synchronized void register(String name, Easing easing) {
        // Locale.ROOT keeps case folding independent of the default locale.
        String key = name.toLowerCase(Locale.ROOT);
        Easing old = BY_NAME.putIfAbsent(key, easing);
        // Only the very same instance counts as a repeat. putIfAbsent left the map unchanged, so
        // throwing leaves no partial entry.
        if (old != null && old != easing)
            throw new IllegalArgumentException("Easing name already in use: " + key);
        // A second name for the same curve still resolves through byName, but encoding always
        // writes the first.
        NAMES.putIfAbsent(easing, key);
    }

    public static synchronized @Nullable Easing byName(String name) {
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    public static synchronized @Nullable String nameOf(Easing easing) {
        return NAMES.get(easing);
    }

    public static synchronized List<String> names() {
        // A snapshot taken under the lock, so later registrations do not appear in it.
        return Collections.unmodifiableList(List.copyOf(BY_NAME.keySet()));
    }

    public static final Codec<Easing> CODEC = Codec.STRING.flatXmap(name -> {
        Easing easing = byName(name);
        return easing != null ? DataResult.success(easing) : DataResult.error(() -> "Unknown easing: " + name);
    }, easing -> {
        String name = nameOf(easing);
        return name != null ? DataResult.success(name) : DataResult.error(() -> "This easing has no name; give it one with Easings.register");
    });
}
