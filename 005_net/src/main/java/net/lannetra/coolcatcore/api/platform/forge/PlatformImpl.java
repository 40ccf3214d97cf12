/*
 * Answers Platform's environment queries on Forge by reading FML state: the production flag, the
 * config directory and the loaded mod list.
 */
package net.lannetra.coolcatcore.api.platform.forge;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public final class PlatformImpl {
    private PlatformImpl() {
    }

    public static boolean isDevelopmentEnvironment() {
        return !FMLEnvironment.production;
    }

    public static Path getConfigFolder() {
        return FMLPaths.CONFIGDIR.get();
    }

    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    public static Optional<String> getModName(String modId) {
        // A mod id with no container gives an empty Optional, so a mod that is not loaded has no
        // name rather than a null.
        return ModList.get().getModContainerById(modId).map(container -> container.getModInfo().getDisplayName());
    }
}
