/*
 * Exposes PlayerRenderer's setModelProperties, so code outside the renderer can call it for a
 * given client player.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerRenderer.class)
public interface PlayerRendererInvoker {
	@Invoker("setModelProperties")
	void coolcatcanvas$setModelProperties(AbstractClientPlayer player);
}
