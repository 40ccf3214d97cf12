package net.lannetra.coolcatcore.api.menu;

import java.util.function.Consumer;

import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Menus that are opened with extra data written by the server.
 */
public final class ExtendedMenus {
    private ExtendedMenus() {
    }

    /** A menu type whose client copy is made by {@code factory} from the extra data the server writes. */
    public static <T extends AbstractContainerMenu> MenuType<T> create(Factory<T> factory) {
        return CommonServices.get().createExtendedMenuType(factory);
    }

    /** Opens {@code provider}'s menu for {@code player}, sending what {@code extraDataWriter} writes to the client. */
    public static void open(ServerPlayer player, MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        CommonServices.get().openExtendedMenu(player, provider, extraDataWriter);
    }

    /**
     * Creates the client's copy of a menu from the extra data the server wrote.
     */
    @FunctionalInterface
    public interface Factory<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data);
    }
}
