package net.lannetra.coolcatcore.api.config;

import java.util.List;
import java.util.stream.Stream;

import net.lannetra.coolcatcore.api.config.type.ConfigType;
import net.lannetra.coolcatcore.internal.config.ConfigImpl;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;

/**
 * A mod's config file: a tree of {@link ConfigGroup groups} and {@link ConfigValue values}, saved as JSON in the
 * game's config folder.
 * <pre>{@code
 * Config.Builder builder = Config.builder("examplemod", "client", ConfigScope.CLIENT);
 * ConfigValue<Boolean> SHOW = builder.define("show", ConfigTypes.BOOLEAN, true).build();
 * builder.push("hud");
 * ConfigValue<Integer> SCALE = builder.define("scale", ConfigTypes.intRange(1, 4), 2).restart(RestartRequirement.WORLD).build();
 * builder.pop();
 * Config CONFIG = builder.build();
 * }</pre>
 */
@ApiStatus.NonExtendable
public interface Config {
    String modId();

    String name();

    ConfigScope scope();

    StartupSync startupSync();

    Component title();

    ConfigTheme theme();

    ConfigGroup root();

    /** Every value of the config, in declaration order. */
    default Stream<ConfigValue<?>> values() {
        return root().values();
    }

    /** Every config built so far. */
    static List<Config> all() {
        return List.copyOf(ConfigImpl.all());
    }

    static List<Config> forMod(String modId) {
        return ConfigImpl.all().stream().filter(config -> config.modId().equals(modId)).map(Config.class::cast).toList();
    }

    /** Starts declaring the config {@code name} of {@code modId}; its file is {@code <modId>-<name>.json}. */
    static Builder builder(String modId, String name, ConfigScope scope) {
        return new ConfigImpl.BuilderImpl(modId, name, scope);
    }

    @ApiStatus.NonExtendable
    interface Builder {
        /** How clients are held to the server's values ({@link ConfigScope#STARTUP} configs); {@link StartupSync#REQUIRE_MATCH} by default. */
        Builder startupSync(StartupSync sync);

        /** Adds the next migration step; a file saved before it is passed through it (and the later ones) on load. */
        Builder migration(ConfigMigration migration);

        /** Opens a group inside the current one. */
        Builder push(String key, String... comment);

        /** Hides the current group from config screens. */
        Builder hidden();

        /** Closes the current group. */
        Builder pop();

        <V> ValueBuilder<V> define(String key, ConfigType<V> type, V defaultValue);

        /** Registers the config and loads its file, writing it when it is missing or had to be changed. */
        Config build();
    }

    @ApiStatus.NonExtendable
    interface ValueBuilder<V> {
        ValueBuilder<V> comment(String... lines);

        ValueBuilder<V> restart(RestartRequirement requirement);

        ValueBuilder<V> dependsOn(ConfigDependency<?> dependency);

        ValueBuilder<V> hidden();

        /** Adds the value to the group it was defined in. */
        ConfigValue<V> build();
    }
}
