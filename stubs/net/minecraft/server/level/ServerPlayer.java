// Stand-in for the game's ServerPlayer (net.minecraft.server.level): a player on the server, with its connection.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.internal.event.MenuOpening;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerPlayer extends Player implements MenuOpening {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private int containerCounter;
    private boolean openingMenu;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The chunks of the player's level within the view of the chunk map. */
    public ChunkTrackingView getChunkTrackingView() {
        ChunkMap chunkMap = serverLevel().getChunkSource().chunkMap;
        return new ChunkTrackingView(serverLevel().loadedChunks().stream()
                .map(LevelChunk::getPos)
                .filter(pos -> chunkMap.getPlayers(pos, false).contains(this))
                .toList());
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, data -> {
        });
    }

    /**
     * Forge's: opens the provider's menu and the client's screen for it, the client's menu made from the extra data.
     * The program's player mixin hooks in at the head (a refused menu opens nothing) and at the return.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (coolcatlib$refusesMenu(provider)) {
            return OptionalInt.empty();
        }
        openingMenu = true;
        try {
            containerCounter = containerCounter % 100 + 1;
            AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
            if (menu == null) {
                return OptionalInt.empty();
            }
            RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer());
            extraDataWriter.accept(data);
            byte[] extraData = new byte[data.readableBytes()];
            data.unwrap().readBytes(extraData);
            connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), extraData));
            containerMenu = menu;
            return OptionalInt.of(menu.containerId);
        } finally {
            openingMenu = false;
        }
    }

    /** As the program's player mixin. */
    @Override
    public boolean coolcatlib$isOpeningMenu() {
        return openingMenu;
    }

    /** As the program's player mixin: a listener of the menu event may refuse the menu. */
    @Override
    public boolean coolcatlib$refusesMenu(MenuProvider provider) {
        return provider != null
                && PlayerEvents.OPEN_MENU.hasListeners()
                && PlayerEvents.OPEN_MENU.invoker().onOpenMenu(this, provider).isInterrupt();
    }
}
