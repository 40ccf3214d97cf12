package net.lannetra.coolcatcore.api.core;

/**
 * A mod's common entry point, run on both sides.
 */
public interface ModConstructor {

    /**
     * Runs while the mod is constructed: register payloads, events and registry entries here.
     */
    default void onConstructMod() {
    }

    /**
     * Runs at common setup.
     */
    default void onCommonSetup() {
    }

    /**
     * Runs at dedicated server setup.
     */
    default void onServerSetup() {
    }
}
