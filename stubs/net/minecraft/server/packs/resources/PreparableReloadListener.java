// Stand-in for the game's PreparableReloadListener (net.minecraft.server.packs.resources): reloads with the resources.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** What one reload shares between its listeners. */
    interface SharedState {
        ResourceManager resourceManager();
    }

    /** Where a listener's preparation waits for the others before it applies. */
    interface PreparationBarrier {
    }
}
