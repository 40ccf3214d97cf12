package net.lannetra.coolcatcore.api.config;

import com.google.gson.JsonObject;

/**
 * A migration step applied to raw config data as a {@link JsonObject}.
 */
@FunctionalInterface
public interface ConfigMigration {
    /**
     * Edits data in place and returns nothing.
     */
    void migrate(JsonObject data);
}
