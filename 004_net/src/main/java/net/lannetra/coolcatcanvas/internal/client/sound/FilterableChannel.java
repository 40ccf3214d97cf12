package net.lannetra.coolcatcanvas.internal.client.sound;

import net.minecraft.class_2960;
import net.minecraft.class_3419;

/** The channel mixin implements this to apply the sound sends. */
public interface FilterableChannel {
    void coolcatlib$setSound(class_2960 id, class_3419 category);
    /**
     * Called by SoundFilterManager.refresh on every active channel, so the channel re-resolves and
     * re-applies its filters.
     */
    void coolcatlib$refilter();
}
