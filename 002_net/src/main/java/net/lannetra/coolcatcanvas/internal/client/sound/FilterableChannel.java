package net.lannetra.coolcatcanvas.internal.client.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Implemented by {@link com.mojang.blaze3d.audio.Channel} so the sound playing on a channel
 * can be bound to it, letting {@link SoundFilterManager} steer that sound's filter.
 */
public interface FilterableChannel {
	/**
	 * Binds a sound to this channel.
	 *
	 * @param location the sound's identifier
	 * @param source   the sound's category
	 */
	void coolcatlib$setSound(ResourceLocation location, SoundSource source);

	/**
	 * Re-evaluates which filter the bound sound wants and moves the channel to it.
	 */
	void coolcatlib$refilter();
}
