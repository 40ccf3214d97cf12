// Stand-in for the game's HolderLookup (net.minecraft.core): looks up registry entries; only what CoolCatLib calls.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** The registries a value may be looked up in while it is read or written. */
    interface Provider {
    }
}
