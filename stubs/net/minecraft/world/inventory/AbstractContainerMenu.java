// Stand-in for the game's AbstractContainerMenu (net.minecraft.world.inventory): an open container menu.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** Sends the slots that changed to the player watching; the stand-in's menus are read directly. */
    public void broadcastChanges() {
    }

    public MenuType<?> getType() {
        return menuType;
    }
}
