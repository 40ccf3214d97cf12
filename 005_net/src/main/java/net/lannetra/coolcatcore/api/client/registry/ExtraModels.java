package net.lannetra.coolcatcore.api.client.registry;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ExtraModels {
    private ExtraModels() {
    }

    /**
     * Registers an additional model file to be loaded
     *
     * @param model the location of the model
     */
    public static void register(ResourceLocation model) {
        // A single location becomes a provider that ignores the resource manager and always
        // returns this one model.
        register(resources -> List.of(model));
    }

    /**
     * Registers an additional model file to be loaded using the given getModels function.
     * @param provider the provider for required 'extra model' locations
     */
    public static void register(Function<ResourceManager, Collection<ResourceLocation>> provider) {
        ClientServices.get().registerExtraModels(provider);
    }

    /**
     * Fetches the baked model registered by the given id.
     * @param model the id of the model registered
     * @return the baked model or the missing model if the id cannot be found
     */
    public static BakedModel get(ResourceLocation model) {
        BakedModel baked = ClientServices.get().getExtraModel(model);
        // When the platform lookup returns null, for example for an id that was never registered,
        // the game's missing model is returned instead of null.
        return baked != null ? baked : Minecraft.getInstance().getModelManager().getMissingModel();
    }
}
