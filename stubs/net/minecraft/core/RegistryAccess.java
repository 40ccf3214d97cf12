// Stand-in for the game's RegistryAccess (net.minecraft.core): every registry of a world, for reading and writing
// values that name registry entries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
