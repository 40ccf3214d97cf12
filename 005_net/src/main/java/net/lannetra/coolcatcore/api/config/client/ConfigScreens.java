package net.lannetra.coolcatcore.api.config.client;

import java.util.function.IntConsumer;

import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Opens config screens. The screens themselves come from a {@link Provider}: the fallback one is set by the mod
 * that draws them.
 */
public final class ConfigScreens {
    @Nullable private static Provider fallback;

    private ConfigScreens() {}

    public static void setFallback(Provider provider) {
        fallback = provider;
    }

    /** The screen listing {@code modId}'s configs, or {@code null} when it has none to show (or nothing draws them). */
    public static @Nullable Screen create(@Nullable Screen parent, String modId) {
        return fallback != null ? fallback.create(parent, modId) : null;
    }

    /** The screen of one config, or {@code null} when nothing draws it. */
    public static @Nullable Screen create(@Nullable Screen parent, Config config) {
        return fallback != null ? fallback.create(parent, config) : null;
    }

    /** A popup showing the group at {@code path} of {@code config}, or {@code null} when there is none to show. */
    public static @Nullable Screen categoryPopup(@Nullable Screen parent, Config config, String path, @Nullable ConfigTheme theme) {
        return fallback != null ? fallback.categoryPopup(parent, config, path, theme) : null;
    }

    /** A popup showing the group at {@code path} of {@code modId}'s configs, or {@code null} when there is none to show. */
    public static @Nullable Screen categoryPopup(@Nullable Screen parent, String modId, String path) {
        return fallback != null ? fallback.categoryPopup(parent, modId, path) : null;
    }

    /** The screen listing every mod's configs, or {@code null} when nothing draws it. */
    public static @Nullable Screen createModList(@Nullable Screen parent) {
        return fallback != null ? fallback.createModList(parent) : null;
    }

    /** A colour picker that hands the picked colour to {@code onDone}, or {@code null} when nothing draws it. */
    public static @Nullable Screen colorPicker(@Nullable Screen parent, Component title, int color, boolean alpha, IntConsumer onDone) {
        return fallback != null ? fallback.colorPicker(parent, title, color, alpha, onDone) : null;
    }

    /** Whether {@code modId} has configs to show (and something draws them). */
    public static boolean hasConfigs(String modId) {
        return fallback != null && fallback.hasConfigs(modId);
    }

    /** Draws config screens. */
    public interface Provider {
        @Nullable Screen create(@Nullable Screen parent, String modId);

        @Nullable Screen create(@Nullable Screen parent, Config config);

        /** A popup showing the group at {@code path} of {@code config}. */
        @Nullable Screen categoryPopup(@Nullable Screen parent, Config config, String path, @Nullable ConfigTheme theme);

        @Nullable Screen categoryPopup(@Nullable Screen parent, String modId, String path);

        /** Every mod's configs. */
        Screen createModList(@Nullable Screen parent);

        Screen colorPicker(@Nullable Screen parent, Component title, int color, boolean alpha, IntConsumer onDone);

        boolean hasConfigs(String modId);
    }
}
