/*
 * After setSelfPosition or setRelative completes, the new value is stored in a unique field and
 * coolcatlib$refilter runs. Refilter passes field_18893 and a SoundContext built from all four
 * stored values to SoundFilterManager.apply. coolcatlib$setSound stores the sound and source
 * without refiltering, so they take effect only at the next refilter call. That call comes from a
 * position or relative change, or from any caller going through FilterableChannel.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.sound;

import net.lannetra.coolcatcanvas.api.client.sound.SoundContext;
import net.lannetra.coolcatcanvas.internal.client.sound.FilterableChannel;
import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterManager;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_4224;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tracks a channel's position, sound and category and reapplies sound filters when they change. */
@Mixin(class_4224.class)
public abstract class ChannelMixin implements FilterableChannel {
    @Shadow
    @Final
    private int field_18893;

    /**
     * Holds class_243.field_1353 until setSelfPosition is first seen.
     */
    @Unique
    private class_243 coolcatlib$position = class_243.field_1353;

    @Unique
    private boolean coolcatlib$relative;

    /**
     * Stays null until coolcatlib$setSound is called, so a refilter before then builds its
     * SoundContext with a null sound.
     */
    @Unique
    private @Nullable class_2960 coolcatlib$sound;

    /**
     * Holds class_3419.field_15250 until coolcatlib$setSound replaces it.
     */
    @Unique
    private class_3419 coolcatlib$source = class_3419.field_15250;

    /**
     * TAIL injection, so the position is stored and refiltered only after the target method's own
     * body has run.
     */
    @Inject(method = "setSelfPosition", at = @At("TAIL"))
    private void coolcatlib$placed(class_243 position, CallbackInfo callback) {
        this.coolcatlib$position = position;
        this.coolcatlib$refilter();
    }

    @Inject(method = "setRelative", at = @At("TAIL"))
    private void coolcatlib$setRelative(boolean relative, CallbackInfo callback) {
        this.coolcatlib$relative = relative;
        this.coolcatlib$refilter();
    }

    @Override
    public void coolcatlib$setSound(class_2960 sound, class_3419 source) {
        this.coolcatlib$sound = sound;
        this.coolcatlib$source = source;
    }

    @Override
    public void coolcatlib$refilter() {
        // A new SoundContext is built on every call from the current field values, with
        // field_18893 passed as apply's first argument.
        SoundFilterManager.apply(this.field_18893, new SoundContext(
                this.coolcatlib$position, this.coolcatlib$sound, this.coolcatlib$source, this.coolcatlib$relative));
    }
}
