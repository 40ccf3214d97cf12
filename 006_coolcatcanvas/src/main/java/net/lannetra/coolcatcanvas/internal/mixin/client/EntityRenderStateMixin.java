/*
 * Adds a nullable VanillaState slot to every EntityRenderState through the VanillaStateHolder
 * interface, so code can cast a render state to that interface to store or read it.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaState;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaStateHolder;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public abstract class EntityRenderStateMixin implements VanillaStateHolder {

    /**
     * The slot is null until coolcatlib$setVanilla stores a state, and it keeps whatever was set
     * last, including null.
     */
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
