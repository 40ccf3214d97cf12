package net.lannetra.coolcatcore.api.config;

import net.lannetra.coolcatcore.api.config.type.ConfigType;
import net.lannetra.coolcatcore.api.config.type.ValidationResult;

import org.jetbrains.annotations.ApiStatus;

/**
 * A single setting of a {@link Config}.
 */
@ApiStatus.NonExtendable
public interface ConfigValue<V> extends ConfigNode {
    ConfigType<V> type();

    /**
     * The value in effect: the server's on a client that joined one (for {@link ConfigScope#SERVER} configs and
     * startup values taken from the server), the default while the setting {@link #isActive() isn't active}, and
     * a changed value only once its {@link #restartRequirement()} is met.
     */
    V get();

    /** The value as saved in the config file, whether or not it is in effect yet. */
    V getStored();

    V getDefault();

    /** Checks {@code value} against the type's rules. */
    ValidationResult<V> validate(V value);

    /**
     * Checks, stores and saves {@code value}. A refused value leaves the setting as it was.
     */
    ValidationResult<V> set(V value);

    RestartRequirement restartRequirement();

    /** Whether every {@link ConfigDependency} of this setting is met, so that its value is used. */
    boolean isActive();
}
