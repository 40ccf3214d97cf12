/*
 * Adds sound-filter state to every audio Channel and sends it to SoundFilterManager together with
 * the channel's source handle. The position and relative values start as Vec3.ZERO and false. The
 * sound starts as null and the category as MASTER. These defaults are what the filter sees until
 * the matching setters run. The sound and category set through coolcatlib$setSound reach the
 * filter only at the next refilter, which runs after setSelfPosition or setRelative or when called
 * directly.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.sound;

import com.mojang.blaze3d.audio.Channel;

import net.lannetra.coolcatcanvas.api.client.sound.SoundContext;
import net.lannetra.coolcatcanvas.internal.client.sound.FilterableChannel;
import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Tracks the channel's 3D position, relativity and sound, and reapplies the
// sound filter whenever the position or relativity is set.
@Mixin(Channel.class)
public abstract class ChannelMixin implements FilterableChannel {

    /**
     * Shadowed int handle of the channel's audio source, passed as the first argument to
     * SoundFilterManager.apply.
     */
    @Shadow @Final private int source;

    @Unique private Vec3 coolcatlib$position = Vec3.ZERO;
    @Unique private boolean coolcatlib$relative;
    /**
     * Stays null until coolcatlib$setSound is called, so a SoundContext built before then carries
     * a null sound.
     */
    @Unique private @Nullable ResourceLocation coolcatlib$sound;
    @Unique private SoundSource coolcatlib$source = SoundSource.MASTER;

    @Inject(method = "setSelfPosition", at = @At("TAIL"))
    private void coolcatlib$placed(Vec3 pos, CallbackInfo ci) {
        // Injected at TAIL, so the position is recorded only after the original setSelfPosition
        // body has run.
        coolcatlib$position = pos;
        coolcatlib$refilter();
    }

    @Inject(method = "setRelative", at = @At("TAIL"))
    private void coolcatlib$setRelative(boolean relative, CallbackInfo ci) {
        coolcatlib$relative = relative;
        coolcatlib$refilter();
    }

    @Override
    public void coolcatlib$setSound(ResourceLocation sound, SoundSource category) {
        // Only stores the values and does not refilter.
        this.coolcatlib$sound = sound;
        this.coolcatlib$source = category;
    }

    @Override
    public void coolcatlib$refilter() {
        // Builds a new SoundContext from the current field values on each call.
        SoundFilterManager.apply(this.source, new SoundContext(
                this.coolcatlib$position, this.coolcatlib$sound, this.coolcatlib$source, this.coolcatlib$relative));
    }
}
