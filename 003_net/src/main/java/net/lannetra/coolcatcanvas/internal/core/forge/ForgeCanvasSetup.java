/*
 * Mod entry for Forge: the constructor registers the common and client constructors with the entry
 * base class, then adds the client event hooks.
 */
package net.lannetra.coolcatcanvas.internal.core.forge;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvasConstructor;
import net.lannetra.coolcatcanvas.internal.core.client.CoolCatCanvasClientConstructor;
import net.lannetra.coolcatcore.api.core.forge.ForgeModEntrypoint;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge entry point. Registers the common and client constructors through
 * {@link ForgeModEntrypoint} and, on the client, the game-event hooks.
 */
@Mod(CoolCatCanvas.MOD_ID)
public class ForgeCanvasSetup extends ForgeModEntrypoint {

        public ForgeCanvasSetup(FMLJavaModLoadingContext context) {
                super(context);
                common(CoolCatCanvasConstructor::new);
                client(() -> CoolCatCanvasClientConstructor::new);

                // The hooks reference client-only classes, so they are registered only when
                // running on the client distribution.
                if (FMLEnvironment.dist.isClient()) {
                        ForgeCanvasClientHooks.register();
                }
        }

}
