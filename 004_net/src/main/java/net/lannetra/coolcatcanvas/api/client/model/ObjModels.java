package net.lannetra.coolcatcanvas.api.client.model;

import net.lannetra.coolcatcanvas.internal.client.model.ObjModelCache;
import net.minecraft.class_2960;

/**
 * Looks up Wavefront {@code .obj} models by resource id through the shared model cache.
 * See {@link ObjModel} for the format level.
 */
public final class ObjModels {
	private ObjModels() {}

	/**
	 * The cached model for a {@code .obj} resource id.
	 */
	public static ObjModel get(class_2960 file) {
		// Delegates to ObjModelCache; ObjModel has no mutators and copies its box, so a shared
		// instance is safe to return.
		return ObjModelCache.get(file);
	}
}
