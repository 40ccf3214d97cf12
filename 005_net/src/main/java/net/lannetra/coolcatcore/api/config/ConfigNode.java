package net.lannetra.coolcatcore.api.config;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * A node in a config tree — either a {@link ConfigValue leaf}
 * or a {@link ConfigGroup} of nested children.
 */
@ApiStatus.NonExtendable
public interface ConfigNode {
    /**
     * Names only this node. Use path to locate it within its Config.
     */
    String key();
    /** Path of this node within its {@link Config}. */
    String path();
    /** The owning {@link Config}. */
    Config config();
    /** The enclosing group, or {@code null} if this node has none. */
    @Nullable
    ConfigGroup parent();
    List<String> comment();

    /** Base translation key for this node. */
    String translationKey();

    /** Display name for a config screen label. */
    Component displayName();

    /** Whether this node should be hidden from config-screen UIs. */
    boolean isHidden();
}
