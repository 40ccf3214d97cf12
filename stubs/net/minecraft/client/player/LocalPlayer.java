// Stand-in for the game's LocalPlayer (net.minecraft.client.player): the client's own player.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    /** The messages shown to the player (chat and action bar), in order; the stand-in prints each. */
    public final List<Component> shownMessages = new ArrayList<>();

    public LocalPlayer(ClientLevel level, String name, ClientPacketListener connection) {
        super(level, name);
        this.connection = connection;
    }

    /** Closes the open menu and its screen, back to the inventory. */
    public void closeContainer() {
        Minecraft.getInstance().setScreen(null);
        containerMenu = inventoryMenu;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
        System.out.println(message.getString());
    }
}
