package net.lannetra.coolcatcore.api.config;

/**
 * How a client's config values relate to the server's at startup: they must match, or the server's are used.
 */
public enum StartupSync {
    REQUIRE_MATCH,
    USE_SERVER
}
