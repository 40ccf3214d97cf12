/*
 * Caches parsed .obj models by resource location, reading each file from the client resource
 * manager on its first request and reusing it until reload empties the map. A file that is missing
 * or fails to parse is logged and stored as ObjModel.EMPTY, so it is not read again before the
 * next reload.
 */
package net.lannetra.coolcatcanvas.internal.client.model;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.lannetra.coolcatcanvas.api.client.model.ObjModel;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class ObjModelCache {
	private static final Map<ResourceLocation, ObjModel> MODELS = new HashMap<>();

	private ObjModelCache() {}

	public static ObjModel get(ResourceLocation file) {
		ObjModel model = MODELS.get(file);
		if (model == null) {
			model = read(file);
			MODELS.put(file, model);
		}
		return model;
	}

	/**
	 * After clearing, each later get reads its file again from the resource manager.
	 */
	public static void reload() {
		MODELS.clear();
	}

	private static ObjModel read(ResourceLocation file) {
		Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
		if (resource.isEmpty()) {
			CoolCatCanvas.LOGGER.error("No .obj model at {}", file);
			return ObjModel.EMPTY;
		}
		try (BufferedReader reader = resource.get().openAsReader()) {
			return ObjModel.parse(reader);
		} catch (Exception e) {
			CoolCatCanvas.LOGGER.error("Skipping .obj model {}: {}", file, e.getMessage());
			return ObjModel.EMPTY;
		}
	}
}
