// Stand-in for the game's ToastManager (net.minecraft.client.gui.components.toasts): keeps the toasts shown, in order.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    /** Every toast added, oldest first. */
    public final List<SystemToast> shown = new ArrayList<>();

    public void addToast(SystemToast toast) {
        shown.add(toast);
    }
}
