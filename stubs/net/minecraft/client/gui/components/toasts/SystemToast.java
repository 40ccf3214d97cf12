// Stand-in for the game's SystemToast (net.minecraft.client.gui.components.toasts): a title and a message.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(SystemToastId id, Component title, Component message) {
    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    public enum SystemToastId {
        PERIODIC_NOTIFICATION
    }
}
