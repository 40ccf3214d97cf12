/*
 * Checks that a @Mod class extending ForgeModEntrypoint, constructed when the host starts, runs
 * its common and client constructors and then its setup hooks, recording each call in a shared
 * list.
 */
package net.lannetra.coolcatcore.api.core.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.core.ClientModConstructor;
import net.lannetra.coolcatcore.api.core.ModConstructor;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.lannetra.example.ExampleHost;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

class ForgeModEntrypointTest {
    /**
     * Static so the mod instance, which the loader creates rather than the test, can record into
     * it; entries are appended in call order.
     */
    static final List<String> CALLS = new ArrayList<>();

    @Mod("coolcatcore_test")
    public static class TestMod extends ForgeModEntrypoint {
        public TestMod(FMLJavaModLoadingContext context) {
            super(context);
            // common takes a supplier of the ModConstructor, whose hooks log into CALLS.
            common(() -> new ModConstructor() {
                @Override
                public void onConstructMod() {
                    CALLS.add("common construct");
                }

                @Override
                public void onCommonSetup() {
                    CALLS.add("common setup");
                }
            });
            // The client hook is a supplier of a supplier of the ClientModConstructor, one level
            // deeper than the common one.
            client(() -> () -> new ClientModConstructor() {
                @Override
                public void onConstructMod() {
                    CALLS.add("client construct");
                }

                @Override
                public void onClientSetup() {
                    CALLS.add("client setup");
                }
            });
        }
    }

    @Test
    void modLoadedThroughTheHostRunsItsConstructorsAndSetup() {
        ExampleHost.start(null);
        // Both constructors run before either setup, and in each phase the common hook comes
        // before the client one.
        assertEquals(List.of("common construct", "client construct", "common setup", "client setup"), CALLS);
        assertTrue(Platform.isModLoaded("coolcatcore"));
        assertTrue(Platform.isModLoaded("coolcatcore_test"));
        assertTrue(Platform.isForge());
    }
}
