// Stand-in for the game's PreparableReloadListener (net.minecraft.server.packs.resources): reloads with the resources.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /** Prepares on {@code backgroundExecutor}, waits at {@code barrier}, then applies on {@code gameExecutor}. */
    CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier barrier, Executor gameExecutor);

    /** What one reload shares between its listeners. */
    interface SharedState {
        ResourceManager resourceManager();
    }

    /** Where a listener's preparation waits for the others before it applies. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
