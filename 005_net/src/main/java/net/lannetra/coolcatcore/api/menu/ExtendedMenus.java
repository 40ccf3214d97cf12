package net.lannetra.coolcatcore.api.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Menus that are opened with extra data written by the server.
 */
public final class ExtendedMenus {
    private ExtendedMenus() {
    }

    /**
     * Creates the client's copy of a menu from the extra data the server wrote.
     */
    @FunctionalInterface
    public interface Factory<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data);
    }
}
