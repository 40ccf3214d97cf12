// Stand-in for the game's PlayerDataStorage (net.minecraft.world.level.storage): the folder of the players' saved data.
package net.minecraft.world.level.storage;

import java.io.File;

import net.lannetra.coolcatcore.internal.mixin.PlayerDataStorageAccessor;

public class PlayerDataStorage implements PlayerDataStorageAccessor {
    private final File playerDir;

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
        playerDir.mkdirs();
    }

    @Override
    public File coolcatlib$playerDir() {
        return playerDir;
    }
}
