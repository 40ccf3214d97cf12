// Stand-in for the game's ServerPlayer (net.minecraft.server.level): a player on the server, with its connection.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.event.MenuOpening;
import net.lannetra.coolcatcore.internal.event.MerchantOffersView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player implements MenuOpening {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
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

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /**
     * Travels to the transition's level: the player leaves its level for the new one, then Forge's changed-dimension
     * event. {@return the player, or null if it stayed}
     */
    public Entity changeDimension(DimensionTransition transition) {
        // CoolCatLib's ServerPlayerMixin, at the head of changeDimension: a TRAVEL_TO_DIMENSION listener may keep the
        // player where it is.
        if (!isRemoved() && transition.newLevel() != level() && PlayerEvents.TRAVEL_TO_DIMENSION.hasListeners()
                && PlayerEvents.TRAVEL_TO_DIMENSION.invoker()
                        .onTravelToDimension(this, level().dimension(), transition.newLevel().dimension()).isInterrupt()) {
            setPortalCooldown();
            return null;
        }
        ServerLevel from = serverLevel();
        from.removeEntity(this);
        setLevel(transition.newLevel());
        setPos(transition.pos());
        transition.newLevel().addFreshEntity(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level().dimension()));
        return this;
    }

    /** Takes over from the player it replaces on respawning (everything, if {@code restoreAll}): Forge's clone event. */
    public void restoreFrom(ServerPlayer oldPlayer, boolean restoreAll) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, oldPlayer, !restoreAll));
        // CoolCatLib's ServerPlayerMixin, at the tail of restoreFrom: the attachments kept (all, or those copied on
        // death) are copied over.
        AttachmentStore old = oldPlayer.coolcatlib$getAttachments();
        if (old != null) {
            coolcatlib$getOrCreateAttachments().copyFrom(old, key -> restoreAll || key.copyOnDeath(), oldPlayer.registryAccess());
        }
    }

    /** Sends the offers of the merchant menu {@code containerId} to the player's client. */
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int merchantLevel, int merchantXp,
            boolean showProgressBar, boolean canRestock) {
        // CoolCatLib's ServerPlayerMixin, at the head of sendMerchantOffers: OFFERS listeners make the player's own
        // copy of the offers, which is sent instead.
        offers = MerchantOffersView.forPlayer(this, containerId, offers);
        connection.send(new ClientboundMerchantOffersPacket(containerId, offers, merchantLevel, merchantXp, showProgressBar, canRestock));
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
