package net.lannetra.coolcatcore.api.config;

/**
 * The restart a setting demands after it changes. Ordered: a later constant is a stricter requirement.
 */
public enum RestartRequirement {
    NONE,
    /**
     * The world has to reload.
     */
    WORLD,
    /**
     * The whole game has to be relaunched.
     */
    GAME;

    /** The stricter of two requirements. */
    public RestartRequirement max(RestartRequirement other) {
        // Compares by declaration order, so constants must stay listed from least to most strict.
        // A tie returns this, and WORLD.max(GAME) is GAME.
        return this.ordinal() >= other.ordinal() ? this : other;
    }
}
