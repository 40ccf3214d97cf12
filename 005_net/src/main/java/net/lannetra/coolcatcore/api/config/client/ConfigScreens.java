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
