package net.lannetra.coolcatcore.api.platform;

import dev.architectury.injectables.annotations.ExpectPlatform;

import java.nio.file.Path;
import java.util.Optional;

import architectury_inject_CoolCatLib121_common_c502bff9762b40dbaa9f5e07241084e0_d688ea803317f7d051465e0fa0448c3e7a7bf4ccb5b8884cc057df7dbdc3b464coolcatlib9011211devjar.PlatformMethods;
import net.lannetra.coolcatcore.api.platform.forge.PlatformImpl;

/**
 * The mod loader and game environment the mod runs in.
 */
public final class Platform {
    private Platform() {
    }

    /**
     * {@return whether the mod runs on Forge}
     */
    public static boolean isForge() {
        return PlatformMethods.getCurrentTarget().equals("forge");
    }

    /**
     * {@return whether the mod runs on NeoForge}
     */
    public static boolean isNeoForge() {
        return PlatformMethods.getCurrentTarget().equals("neoforge");
    }

    /**
     * {@return whether this is a development environment rather than a production game}
     */
    @ExpectPlatform @ExpectPlatform.Transformed
    public static boolean isDevelopmentEnvironment() {
        return PlatformImpl.isDevelopmentEnvironment();
    }

    /**
     * {@return the game's config folder}
     */
    @ExpectPlatform @ExpectPlatform.Transformed
    public static Path getConfigFolder() {
        return PlatformImpl.getConfigFolder();
    }

    /**
     * {@return whether a mod with the given id is loaded}
     */
    @ExpectPlatform @ExpectPlatform.Transformed
    public static boolean isModLoaded(String modId) {
        return PlatformImpl.isModLoaded(modId);
    }

    /**
     * {@return the display name of the mod with the given id, if it is loaded}
     */
    @ExpectPlatform @ExpectPlatform.Transformed
    public static Optional<String> getModName(String modId) {
        return PlatformImpl.getModName(modId);
    }
}
