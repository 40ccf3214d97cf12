package net.lannetra.coolcatcore.api.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The look a mod gives its config screens: the accent colour (ARGB) of selections, toggles and sliders.
 */
public record ConfigTheme(int accent) {
    public static final ConfigTheme DEFAULT = new ConfigTheme(0xFF4FA3E0);

    private static final Map<String, ConfigTheme> BY_MOD = new ConcurrentHashMap<>();

    /** Sets the theme of {@code modId}'s config screens. */
    public static void register(String modId, ConfigTheme theme) {
        BY_MOD.put(modId, theme);
    }

    /** The theme {@code modId} registered, else {@link #DEFAULT}. */
    public static ConfigTheme forMod(String modId) {
        return BY_MOD.getOrDefault(modId, DEFAULT);
    }
}
