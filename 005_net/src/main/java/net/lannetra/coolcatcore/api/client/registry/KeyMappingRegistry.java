package net.lannetra.coolcatcore.api.client.registry;

import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.client.KeyMapping;

/**
 * Registers key mappings, so they show in the controls screen and are kept with the client's options.
 */
public final class KeyMappingRegistry {
    private KeyMappingRegistry() {
    }

    public static void register(KeyMapping keyMapping) {
        ClientServices.get().registerKeyMapping(keyMapping);
    }
}
