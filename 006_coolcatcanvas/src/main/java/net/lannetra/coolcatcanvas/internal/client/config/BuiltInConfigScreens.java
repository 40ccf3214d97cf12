package net.lannetra.coolcatcanvas.internal.client.config;

import java.util.List;
import java.util.function.IntConsumer;

import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledScreen;
import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigGroup;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.coolcatcore.api.config.client.ConfigScreens;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The {@link ConfigScreens.Provider} implementation: resolves configs through the {@link Config}
 * registry and renders them with the shared styled screens. */
public final class BuiltInConfigScreens implements ConfigScreens.Provider {

    @Override
    public @Nullable Screen create(@Nullable Screen parent, String modId) {
        // An empty list means this mod gets no config screen, so the method returns null rather
        // than an empty screen.
        List<Config> configs = shown(Config.forMod(modId));
        if (configs.isEmpty()) return null;
        // One config: just open it; several: one screen holding all of them.
        if (configs.size() == 1) return create(parent, configs.getFirst());
        return new StyledConfigScreen(parent,
                Component.literal(Platform.getModName(modId).orElse(modId)),
                ConfigTheme.forMod(modId), configs, null);
    }

    @Override
    public @Nullable Screen create(@Nullable Screen parent, Config config) {
        return new StyledConfigScreen(parent, config.title(), config.theme(), List.of(config), null);
    }

    @Override
    public @Nullable Screen categoryPopup(@Nullable Screen parent, Config config, String path, @Nullable ConfigTheme theme) {
        // A path that names no group yields no screen; an empty path opens the whole config.
        if (!path.isEmpty() && group(config.root(), path) == null) return null;
        return CategoryPopup.create(parent, config, path, theme != null ? theme : config.theme());
    }

    @Override
    public @Nullable Screen categoryPopup(@Nullable Screen parent, String modId, String path) {
        for (Config config : shown(Config.forMod(modId))) {
            // A config's own name can be the first segment of the path, so strip it when
            // (and only when) it prefixes the path.
            String inside = path.startsWith(config.name() + ".")
                    ? path.substring(config.name().length() + 1) : path;
            // Configs are tried in the order returned, and the first one whose tree holds the
            // group opens. A path can resolve either inside a config or with that config's name in
            // front.
            if (group(config.root(), inside) != null) return categoryPopup(parent, config, inside, null);
        }
        return null;
    }

    @Override
    public Screen createModList(@Nullable Screen parent) {
        // The global screen: every shown config of every mod.
        return new StyledConfigScreen(parent,
                Component.translatableWithFallback("coolcatlib.config.screen.all", "Mod Configs"),
                ConfigTheme.forMod("coolcatlib"), shown(Config.all()), null);
    }

    @Override
    public Screen colorPicker(@Nullable Screen parent, Component title, int color, boolean alpha, IntConsumer onDone) {
        // Themed like the styled screen that opened it, if any.
        return new ColorPickerPopup(parent,
                parent instanceof StyledScreen styled ? styled.theme() : ConfigTheme.forMod("coolcatlib"),
                title, color, alpha, onDone);
    }

    @Override
    public boolean hasConfigs(String modId) {
        // This agrees with create(parent, modId), which returns null only when this filtered list
        // is empty.
        return !shown(Config.forMod(modId)).isEmpty();
    }

    /** Configs with nothing left to show are dropped — a file full of hidden values is not listed. */
    private static List<Config> shown(List<Config> configs) {
        // A config with no values at all is dropped too, since anyMatch on an empty stream is
        // false.
        return configs.stream().filter(c -> c.values().anyMatch(value -> !value.isHidden())).toList();
    }

    /** Walks the group tree for {@code path} ({@code "gui.color"} &c.), null when invalid. */
    private static @Nullable ConfigGroup group(ConfigGroup root, String path) {
        ConfigGroup current = root;
        // split drops trailing empty segments, so "gui." resolves the same as "gui".
        for (String key : path.split("\\.")) {
            if (!(current.child(key) instanceof ConfigGroup next)) return null;
            current = next;
        }
        return current;
    }
}
