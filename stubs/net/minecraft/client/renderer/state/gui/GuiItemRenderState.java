// Stand-in for the game's GuiItemRenderState (net.minecraft.client.renderer.state.gui): one item queued for a GUI slot.
// It implements the program's GuiOpacity.FadedItem and takes the item opacity when made, as GuiItemRenderStateMixin does.
package net.minecraft.client.renderer.state.gui;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiOpacity;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.world.item.ItemStack;

public final class GuiItemRenderState implements GuiOpacity.FadedItem {
    private final ItemStack stack;
    private final int x;
    private final int y;
    private final boolean decorations;
    private final float opacity;

    public GuiItemRenderState(ItemStack stack, int x, int y, boolean decorations) {
        this.stack = stack;
        this.x = x;
        this.y = y;
        this.decorations = decorations;
        this.opacity = GuiOpacity.items();
    }

    public ItemStack stack() {
        return stack;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    /** Whether this is the count and durability bar drawn over the item rather than the item itself. */
    public boolean decorations() {
        return decorations;
    }

    public ScreenRectangle bounds() {
        return new ScreenRectangle(x, y, 16, 16);
    }

    @Override
    public float coolcatlib$opacity() {
        return opacity;
    }
}
