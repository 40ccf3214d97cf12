/*
 * Forge entry point of the library. The constructor registers the game hooks, adds the client-only
 * hooks only on a client distribution, sets up the server attachments, and then passes a deferred
 * client constructor to the base class. rl builds identifiers in this mod's namespace.
 */
package net.lannetra.coolcatcore.internal.core;

import java.util.Locale;

import net.lannetra.coolcatcore.api.core.forge.ForgeModEntrypoint;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.lannetra.coolcatcore.internal.core.client.CoolCatCoreClientConstructor;
import net.lannetra.coolcatcore.internal.event.forge.ForgeClientEventHooks;
import net.lannetra.coolcatcore.internal.event.forge.ForgeEventHooks;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(CoolCatCore.MOD_ID)
public class CoolCatCore extends ForgeModEntrypoint {
    public static final String MOD_ID = "coolcatcore";
    public static final String MOD_NAME = "CoolCatLib";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    public CoolCatCore(FMLJavaModLoadingContext context) {
        super(context);
        ForgeEventHooks.register(context.getModEventBus());
        // Client hooks are registered only when the running distribution is a client, so a
        // dedicated server does not register them.
        if (FMLEnvironment.dist.isClient()) {
            ForgeClientEventHooks.register(context.getModEventBus());
        }
        ServerAttachments.init();
        // The outer supplier means the CoolCatCoreClientConstructor::new reference is not
        // evaluated until the base class calls it.
        client(() -> CoolCatCoreClientConstructor::new);
    }

    /**
     * The path is lower-cased with the root locale, so rl("MyItem") gives coolcatcore:myitem
     * whatever the system language is.
     */
    public static ResourceLocation rl(String location) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, location.toLowerCase(Locale.ROOT));
    }
}
