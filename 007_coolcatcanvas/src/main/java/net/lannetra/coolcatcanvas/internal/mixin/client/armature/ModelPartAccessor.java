/*
 * Exposes a model part's private children map, keyed by child name, so code outside ModelPart can
 * reach its child parts.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartAccessor {
	@Accessor("children")
	Map<String, ModelPart> coolcatlib$children();
}
