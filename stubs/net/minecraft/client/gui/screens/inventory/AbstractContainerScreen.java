// Stand-in for the game's AbstractContainerScreen (net.minecraft.client.gui.screens.inventory): a screen showing a menu's slots.
// Its background is drawn with the program's GuiAreaRecorder paused, as AbstractContainerScreenMixin does.
package net.minecraft.client.gui.screens.inventory;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiAreaRecorder.pause();
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        GuiAreaRecorder.resume();
    }
}
