package net.lannetra.coolcatcore.api.registry;

/**
 * Registers a mod's entries of one registry when the registry is built.
 */
public interface DeferredRegister<T> {
}
