/*
 * Setters for ShaderInstance's static lastProgramId and lastAppliedShader fields. Mixin supplies
 * each body, so the AssertionError only runs if the accessor was never applied.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Same intent as {@link EffectInstanceAccessor} but for vanilla
 * {@link ShaderInstance}.
 */
@Mixin(ShaderInstance.class)
public interface ShaderInstanceAccessor {

        @Accessor("lastProgramId")
        static void coolcatcanvas$setLastProgramId(final int programId) { throw new AssertionError(); }

        @Accessor("lastAppliedShader")
        static void coolcatcanvas$setLastAppliedShader(final ShaderInstance shader) { throw new AssertionError(); }

}
