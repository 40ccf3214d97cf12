/*
 * Reads LevelRenderer's captured and culling frustum fields. Either may be null, so callers must
 * check before using them.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
	@Accessor("capturedFrustum")
	@Nullable Frustum coolcatcanvas$capturedFrustum();

	@Accessor("cullingFrustum")
	@Nullable Frustum coolcatcanvas$cullingFrustum();
}
