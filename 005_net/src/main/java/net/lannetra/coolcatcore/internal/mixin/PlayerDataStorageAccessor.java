/*
 * Exposes the private playerDir field of PlayerDataStorage through a Mixin-generated getter.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.io.File;

import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerDataStorage.class)
public interface PlayerDataStorageAccessor {
    @Accessor("playerDir")
    File coolcatlib$playerDir();
}
