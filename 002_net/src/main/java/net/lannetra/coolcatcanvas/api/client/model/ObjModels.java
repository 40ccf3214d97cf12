package net.lannetra.coolcatcanvas.api.client.model;

import net.lannetra.coolcatcanvas.internal.client.model.ObjModelCache;
import net.minecraft.resources.ResourceLocation;

/**
 * Loading OBJ models through a shared cache.
 */
public final class ObjModels {

    private ObjModels() {}

    /**
     * The model at {@code file}, as served by the model cache.
     *
     * @param file the resource path of the OBJ file
     * @return the model
     */
    public static ObjModel get(ResourceLocation file) {
        // Every call goes through ObjModelCache; this class holds no state of its own.
        return ObjModelCache.get(file);
    }
}
