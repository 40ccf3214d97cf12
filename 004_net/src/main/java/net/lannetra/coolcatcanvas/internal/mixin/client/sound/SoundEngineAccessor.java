/*
 * Accessor interface exposing the channelAccess field of class_1140 as a getter, read by casting
 * an instance to this type.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.sound;

import net.minecraft.class_1140;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1140.class)
public interface SoundEngineAccessor {
    @Accessor("channelAccess")
    class_4235 coolcatlib$channelAccess();
}
