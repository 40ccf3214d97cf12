// Stand-in for the game's SoundEvents (net.minecraft.sounds): only the sounds CoolCatLib names.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Creates these sounds without registering them, unlike the game's SoundEvents.
 */
public final class SoundEvents {
    public static final SoundEvent END_PORTAL_SPAWN = register("block.end_portal.spawn");
    public static final SoundEvent PORTAL_AMBIENT = register("block.portal.ambient");
    public static final SoundEvent ENDER_EYE_DEATH = register("entity.ender_eye.death");

    private SoundEvents() {
    }

    private static SoundEvent register(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
