/*
 * Gives every sound Channel the state its filters need and refreshes them. The setSelfPosition and
 * setRelative hooks store their argument after vanilla's call and refilter; setSound only stores,
 * so the caller refilters afterwards. refilter packs position, sound, source and relativity into a
 * new SoundContext and passes it with f_83642_ to SoundFilterManager.apply.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.sound;

import com.mojang.blaze3d.audio.Channel;

import net.lannetra.coolcatcanvas.api.client.sound.SoundContext;
import net.lannetra.coolcatcanvas.internal.client.sound.FilterableChannel;
import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers each channel's position, relativity, sound and source, and
 * re-applies the sound filters to the channel's source whenever its
 * position or relativity changes.
 */
@Mixin(Channel.class)
public abstract class ChannelMixin implements FilterableChannel {

        @Shadow @Final private int f_83642_;

        /**
         * Starts at Vec3.f_82478_ until setSelfPosition is first called.
         */
        @Unique private Vec3 coolcatlib$position = Vec3.f_82478_;

        @Unique private boolean coolcatlib$relative;

        /**
         * Null until setSound; a channel filtered before then has no sound id in its context.
         */
        @Unique @Nullable private ResourceLocation coolcatlib$sound;

        /**
         * MASTER until setSound supplies the source.
         */
        @Unique private SoundSource coolcatlib$source = SoundSource.MASTER;

        @Inject(method = "setSelfPosition", at = @At("TAIL"))
        private void coolcatlib$placed(final Vec3 position, final CallbackInfo ci) {
                coolcatlib$position = position;
                coolcatlib$refilter();
        }

        @Inject(method = "setRelative", at = @At("TAIL"))
        private void coolcatlib$setRelative(final boolean relative, final CallbackInfo ci) {
                coolcatlib$relative = relative;
                coolcatlib$refilter();
        }

        @Override
        public void coolcatlib$setSound(@Nullable final ResourceLocation sound, final SoundSource source) {
                coolcatlib$sound = sound;
                coolcatlib$source = source;
        }

        @Override
        public void coolcatlib$refilter() {
                // A fresh context is built on each call, so filters see the latest stored values.
                SoundFilterManager.apply(f_83642_,
                                new SoundContext(coolcatlib$position, coolcatlib$sound, coolcatlib$source, coolcatlib$relative));
        }

}
