// Stand-in for the game's ContainerLevelAccess (net.minecraft.world.inventory): where a block's menu was opened.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
    };
}
