package net.lannetra.coolcatcore.api.config;

/**
 * Where a config lives and when its values take effect.
 */
public enum ConfigScope {
    /**
     * Kept by each client for itself.
     */
    CLIENT,
    /**
     * Kept by the server; clients get its values when they join and whenever they change.
     */
    SERVER,
    /**
     * Read once when the game starts: a change applies after a restart. Clients joining a server are held to the
     * server's values as the config's {@link StartupSync} says.
     */
    STARTUP
}
