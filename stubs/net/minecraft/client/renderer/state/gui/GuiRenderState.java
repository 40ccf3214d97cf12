// Stand-in for the game's GuiRenderState (net.minecraft.client.renderer.state.gui): everything one frame's GUI queued, in order.
// Each add reports its bounds to the program's GuiAreaRecorder first, as GuiRenderStateMixin does.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiAreaRecorder;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    private final List<Object> queued = new ArrayList<>();

    public void addItem(GuiItemRenderState item) {
        GuiAreaRecorder.record(item.bounds());
        queued.add(item);
    }

    public void addText(GuiTextRenderState text) {
        GuiAreaRecorder.record(text.bounds());
        queued.add(text);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState picture) {
        GuiAreaRecorder.record(picture.bounds());
        queued.add(picture);
    }

    public void addGuiElement(GuiElementRenderState element) {
        GuiAreaRecorder.record(element.bounds());
        queued.add(element);
    }

    /** Everything queued, in order. */
    public List<Object> queued() {
        return queued;
    }
}
