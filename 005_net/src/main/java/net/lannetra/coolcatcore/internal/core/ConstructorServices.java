/*
 * Declares the platform hook for running per-mod callbacks in the common, client and server setup
 * phases and for adding data generation. get is marked @ExpectPlatform, so the platform build
 * supplies its body, and the shown body delegates to ConstructorServicesImpl.
 */
package net.lannetra.coolcatcore.internal.core;

import dev.architectury.injectables.annotations.ExpectPlatform;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.core.DataGenerationConstructor;
import net.lannetra.coolcatcore.internal.core.forge.ConstructorServicesImpl;

public interface ConstructorServices {

    @ExpectPlatform
    static ConstructorServices get() {
        return ConstructorServicesImpl.get();
    }

    void onCommonSetup(String modId, Runnable run);
    void onClientSetup(String modId, Runnable run);
    void onServerSetup(String modId, Runnable run);

    void addDataGeneration(String modId, Supplier<? extends DataGenerationConstructor> constructor);
}
