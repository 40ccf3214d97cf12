/*
 * Accessor interface exposing the soundEngine field of class_1144; the class_1140 it returns can
 * in turn be cast to SoundEngineAccessor.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.sound;

import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1144.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    class_1140 coolcatlib$soundEngine();
}
