package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import net.minecraft.client.renderer.EffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the static {@code lastProgramId} and {@code lastAppliedEffect}
 * caches of {@link EffectInstance} so they can be reset after a program
 * is bound outside vanilla's tracking.
 */
@Mixin(EffectInstance.class)
public interface EffectInstanceAccessor {

        /**
         * Sets the cached program id, so vanilla does not assume its own program is still bound.
         */
        @Accessor("lastProgramId")
        static void coolcatcanvas$setLastProgramId(final int programId) { throw new AssertionError(); }

        /**
         * Sets the cached last applied effect.
         */
        @Accessor("lastAppliedEffect")
        static void coolcatcanvas$setLastAppliedEffect(final EffectInstance effect) { throw new AssertionError(); }

}
