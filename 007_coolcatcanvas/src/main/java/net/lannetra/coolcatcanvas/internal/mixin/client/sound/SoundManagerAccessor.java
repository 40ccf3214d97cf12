/*
 * Mixin accessor that exposes SoundManager's private soundEngine field, the step from the sound
 * manager to the engine whose channelAccess is read.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine coolcatlib$soundEngine();
}
