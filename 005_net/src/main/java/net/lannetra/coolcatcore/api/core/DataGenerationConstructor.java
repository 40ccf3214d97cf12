package net.lannetra.coolcatcore.api.core;

/**
 * A mod's data generation entry point, run when data is generated.
 */
public interface DataGenerationConstructor {

    /**
     * Runs when the loader gathers data providers.
     */
    default void onConstructMod() {
    }
}
