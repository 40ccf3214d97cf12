/*
 * Gives every living entity a nullable VanillaState slot through VanillaStateHolder. The getter
 * and setter only read and write the unique field, which stays null until something sets it.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaState;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaStateHolder;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin implements VanillaStateHolder {
	@Unique
	private @Nullable VanillaState coolcatlib$vanilla;

	@Override
	public @Nullable VanillaState coolcatlib$vanilla() {
		return coolcatlib$vanilla;
	}

	@Override
	public void coolcatlib$setVanilla(@Nullable VanillaState state) {
		coolcatlib$vanilla = state;
	}
}
