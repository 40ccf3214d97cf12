package net.lannetra.coolcatcore.api.client.registry;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Screens of menu types.
 */
public final class MenuScreenRegistry {
    private MenuScreenRegistry() {
    }

    /** Opens the screens of {@code menuType}'s menus with {@code factory}; call it once the menu type is registered. */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            Supplier<? extends MenuType<? extends M>> menuType, ScreenFactory<M, U> factory) {
        ClientServices.get().registerMenuScreen(menuType, factory);
    }

    /**
     * Creates the screen showing a menu.
     */
    @FunctionalInterface
    public interface ScreenFactory<M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> {
        U create(M menu, Inventory inventory, Component title);
    }
}
