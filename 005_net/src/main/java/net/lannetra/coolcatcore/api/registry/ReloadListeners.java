/*
 * Registers a server resource reload listener under an id by passing both unchanged to the service
 * returned by CommonServices.get(); the private constructor prevents instances.
 */
package net.lannetra.coolcatcore.api.registry;

import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class ReloadListeners {
    private ReloadListeners() {
    }

    public static void registerServer(ResourceLocation id, PreparableReloadListener listener) {
        CommonServices.get().registerServerReloadListener(id, listener);
    }
}
