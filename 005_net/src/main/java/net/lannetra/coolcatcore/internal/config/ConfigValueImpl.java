/*
 * Holds one value of a config tree and moves it between its states. change, reached through
 * ConfigImpl.applyChanges, always sets the stored value and the live one only when no restart is
 * needed; takeEffect later catches live up, read sets both from the file, and sync sets or clears
 * the server's copy. get prefers the synced value over the live one, unless an unmet dependency
 * forces the default.
 */
package net.lannetra.coolcatcore.internal.config;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcore.api.config.ConfigDependency;
import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.lannetra.coolcatcore.api.config.ConfigValue;
import net.lannetra.coolcatcore.api.config.RestartRequirement;
import net.lannetra.coolcatcore.api.config.type.ConfigType;
import net.lannetra.coolcatcore.api.config.type.ValidationResult;
import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A value keeps three states: the stored one (saved in the file), the live one (in effect on this side; behind the
 * stored one while a restart is pending) and, on a client, the one synced from the server.
 */
public final class ConfigValueImpl<V> extends ConfigImpl.NodeImpl implements ConfigValue<V> {
    private final ConfigType<V> type;
    private final V defaultValue;
    private final RestartRequirement restart;
    private final List<ConfigDependency<?>> dependencies;
    private V stored;
    private V live;
    @Nullable private V synced;

    ConfigValueImpl(ConfigImpl.BuilderImpl owner, String key, ConfigImpl.GroupImpl parent, List<String> comment,
                    ConfigType<V> type, V defaultValue, RestartRequirement restart, List<ConfigDependency<?>> dependencies) {
        super(owner, key, parent, comment);
        this.type = type;
        this.defaultValue = defaultValue;
        this.restart = restart;
        this.dependencies = dependencies;
        this.stored = defaultValue;
        this.live = defaultValue;
    }

    @Override
    public ConfigType<V> type() {
        return type;
    }

    @Override
    public V get() {
        // A value whose dependencies are not all met reads as its default; with no dependencies it
        // is always active.
        if (!isActive()) return defaultValue;
        // A server value, when one was synced, wins over this side's own.
        return synced != null ? synced : live;
    }

    @Override
    public V getStored() {
        return stored;
    }

    @Override
    public V getDefault() {
        return defaultValue;
    }

    @Override
    public ValidationResult<V> validate(V value) {
        return type.validate(value);
    }

    @Override
    public ValidationResult<V> set(V value) {
        ValidationResult<V> result = validate(value);
        if (result.isError()) return result;
        ConfigImpl config = (ConfigImpl) config();
        // Stores what validation gave back rather than the argument, then sends server configs'
        // values to players and saves the file.
        config.applyChanges(Map.of(this, result.value()));
        config.save();
        return result;
    }

    @Override
    public RestartRequirement restartRequirement() {
        return restart;
    }

    @Override
    public boolean isActive() {
        return dependencies.stream().allMatch(ConfigDependency::isMet);
    }

    // region changes

    @SuppressWarnings("unchecked")
    void change(Object value) {
        this.stored = (V) value;
        // A value with a restart requirement, or any value of a startup config, only changes its
        // stored state here: live keeps the old value until takeEffect or the next load.
        if (restart == RestartRequirement.NONE && owner.scope() != ConfigScope.STARTUP) this.live = stored;
    }

    /** The stored value takes effect: its restart happened. */
    void takeEffect() {
        this.live = stored;
    }

    /** Takes the value read from the file; a missing or refused one leaves the default. @return whether one was taken */
    boolean read(@Nullable JsonElement element) {
        ValidationResult<V> result = element == null ? null : decode(element);
        if (result == null || result.isError()) {
            // Only a refused value is logged; a missing one falls back quietly. Either way false
            // tells load to rewrite the file.
            if (result != null) {
                CoolCatCore.LOGGER.warn("Config value {} refused ({}), using the default", path(), result.message().orElseThrow().getString());
            }
            this.stored = defaultValue;
            this.live = defaultValue;
            return false;
        }
        this.stored = result.value();
        this.live = result.value();
        return true;
    }

    /** The server's value, or {@code null} when this side keeps its own. */
    void sync(@Nullable V value) {
        this.synced = value;
    }

    // endregion

    // region json

    public ValidationResult<V> decode(JsonElement element) {
        // Parse errors from the codec and refusals from the type both come back as an error
        // result.
        DataResult<V> decoded = type.codec().parse(JsonOps.INSTANCE, element);
        if (decoded.isError()) return ValidationResult.error(Component.literal(decoded.message()));
        return validate(decoded.result().orElseThrow());
    }

    @SuppressWarnings("unchecked")
    public JsonElement encodeUnchecked(Object value) {
        // Throws IllegalArgumentException when the codec cannot encode the value.
        return type.codec().encodeStart(JsonOps.INSTANCE, (V) value).getOrThrow(IllegalArgumentException::new);
    }

    JsonElement encodeStored() {
        return encodeUnchecked(stored);
    }

    JsonElement encodeLive() {
        return encodeUnchecked(live);
    }

    boolean matchesLive(V value) {
        // Uses the type's own equality against the live value.
        return type.equals(live, value);
    }

    // endregion
}
