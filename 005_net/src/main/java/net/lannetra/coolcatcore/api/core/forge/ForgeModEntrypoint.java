package net.lannetra.coolcatcore.api.core.forge;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.core.ClientModConstructor;
import net.lannetra.coolcatcore.api.core.ModConstructor;
import net.lannetra.coolcatcore.internal.core.ConstructorServices;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Base of a Forge {@link Mod} class: constructs the mod's common and client constructors and runs their setup
 * hooks at the loader's setup events.
 */
public abstract class ForgeModEntrypoint {
    protected final String modId;

    protected ForgeModEntrypoint(FMLJavaModLoadingContext context) {
        this.modId = getClass().getAnnotation(Mod.class).value();
    }

    /**
     * Constructs the common constructor, on both sides.
     */
    protected void common(Supplier<? extends ModConstructor> constructor) {
        ModConstructor modConstructor = constructor.get();
        modConstructor.onConstructMod();
        ConstructorServices.get().onCommonSetup(modId, modConstructor::onCommonSetup);
        ConstructorServices.get().onServerSetup(modId, modConstructor::onServerSetup);
    }

    /**
     * Constructs the client constructor, on the client only; the double supplier keeps client classes unloaded on
     * a server.
     */
    protected void client(Supplier<Supplier<? extends ClientModConstructor>> constructor) {
        if (FMLEnvironment.dist.isClient()) {
            ClientModConstructor modConstructor = constructor.get().get();
            modConstructor.onConstructMod();
            ConstructorServices.get().onClientSetup(modId, modConstructor::onClientSetup);
        }
    }
}
