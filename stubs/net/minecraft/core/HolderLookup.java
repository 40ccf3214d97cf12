// Stand-in for the game's HolderLookup (net.minecraft.core): looks up registry entries; only what CoolCatLib calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup<T> {
    /** The registries a value may be looked up in while it is read or written. */
    interface Provider {
        /** Ops that read and write values naming registry entries; the stand-in's registries are all built in, so
         *  its values need no lookup beyond the plain ops. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            return ops;
        }
    }
}
