package net.lannetra.coolcatcore.api.config;

import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/** A nested config group. */
@ApiStatus.NonExtendable
public interface ConfigGroup extends ConfigNode {
    List<ConfigNode> children();
    /**
     * Returns null when no child has this key.
     */
    @Nullable ConfigNode child(String key);
    /** Every {@link ConfigValue} under this group (not the groups themselves). */
    Stream<ConfigValue<?>> values();
    /**
     * A group is the root only when it has no enclosing group.
     */
    default boolean isRoot() { return parent() == null; }
}
