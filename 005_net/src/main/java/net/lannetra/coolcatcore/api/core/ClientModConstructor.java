package net.lannetra.coolcatcore.api.core;

/**
 * A mod's client entry point, run on the client only.
 */
public interface ClientModConstructor {

    /**
     * Runs while the mod is constructed on the client: register client events, renderers and screens here.
     */
    default void onConstructMod() {
    }

    /**
     * Runs at client setup.
     */
    default void onClientSetup() {
    }
}
