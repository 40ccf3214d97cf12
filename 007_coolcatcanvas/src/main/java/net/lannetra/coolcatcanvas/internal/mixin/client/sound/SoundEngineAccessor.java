/*
 * Mixin accessor that exposes SoundEngine's private channelAccess field, giving code outside the
 * engine a way to reach its channels.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.sound;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    @Accessor("channelAccess")
    ChannelAccess coolcatlib$channelAccess();
}
