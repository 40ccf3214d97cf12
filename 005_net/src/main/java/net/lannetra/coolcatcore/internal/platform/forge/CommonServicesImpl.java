/*
 * Forge implementation of the common platform services, reached as a single instance through
 * get(), with each method forwarding to a matching Forge or vanilla call. Registers, creative
 * tabs, block entity types and menu types are built through Forge's factories. Server reload
 * listeners and configuration payload suppliers are only stored in ForgeRegistrations' shared
 * collections, where ConfigurationPayloadsTask reads the payload suppliers. Play payload handlers
 * registered with NetworkRegistry receive Forge's event context wrapped in ForgePacketContext, so
 * receivers see only the library's PacketContext.
 */
package net.lannetra.coolcatcore.internal.platform.forge;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.brewing.IBrewingRecipe;
import net.lannetra.coolcatcore.api.brewing.forge.ForgeBrewingRecipe;
import net.lannetra.coolcatcore.api.menu.ExtendedMenus;
import net.lannetra.coolcatcore.api.network.PacketContext;
import net.lannetra.coolcatcore.api.network.PayloadReceiver;
import net.lannetra.coolcatcore.api.platform.Env;
import net.lannetra.coolcatcore.api.registry.BlockEntityTypes;
import net.lannetra.coolcatcore.api.registry.DeferredRegister;
import net.lannetra.coolcatcore.internal.handler.HandlerCaches;
import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public final class CommonServicesImpl implements CommonServices {
    private static final CommonServicesImpl INSTANCE = new CommonServicesImpl();

    private CommonServicesImpl() {
    }

    public static CommonServices get() {
        return INSTANCE;
    }

    @Override
    public <T> DeferredRegister<T> createDeferredRegister(String modId, ResourceKey<? extends Registry<T>> registryKey) {
        // Each call makes a new Forge-backed register that binds itself to the mod's event bus in
        // its constructor, so the mod id must belong to a loaded mod.
        return new ForgeDeferredRegister<>(modId, registryKey);
    }

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        // No Forge-specific setup is needed, so the vanilla builder is returned as is.
        return CreativeModeTab.builder();
    }

    @Override
    public <T extends BlockEntity> BlockEntityType<T> createBlockEntityType(BlockEntityTypes.Factory<? extends T> factory, Block... blocks) {
        // build is given null for the data-fixer type.
        return BlockEntityType.Builder.<T>of(factory::create, blocks).build(null);
    }

    @Override
    public <T extends AbstractContainerMenu> MenuType<T> createExtendedMenuType(ExtendedMenus.Factory<T> factory) {
        // Adapts create to Forge's menu factory, which also receives the extra data buffer written
        // on the server by openExtendedMenu.
        return IForgeMenuType.create(factory::create);
    }

    @Override
    public void openExtendedMenu(ServerPlayer player, MenuProvider menuProvider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        // Forge's openMenu overload runs the writer and sends its bytes with the open-menu packet,
        // for the client-side factory to read.
        player.openMenu(menuProvider, extraDataWriter);
    }

    @Override
    public void registerServerReloadListener(ResourceLocation id, PreparableReloadListener listener) {
        // Only recorded in ForgeRegistrations; this call registers nothing with the game itself.
        ForgeRegistrations.SERVER_RELOAD_LISTENERS.put(id, listener);
    }

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    PayloadReceiver<T> receiver) {
        // The direction decides which side decodes and handles the payload; the lambda adapts
        // Forge's context to the library receiver.
        NetworkRegistry.register(NetworkDirection.PLAY_TO_SERVER, type, codec,
                (payload, context) -> receiver.receive(payload, new ForgePacketContext(context)));
    }

    @Override
    public <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    PayloadReceiver<T> receiver) {
        NetworkRegistry.register(NetworkDirection.PLAY_TO_CLIENT, type, codec,
                (payload, context) -> receiver.receive(payload, new ForgePacketContext(context)));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Sends straight through the player's connection, with no check that the client registered
        // the type.
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    @Override
    public boolean canPlayerReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // True when the player has a connection and the type is registered for play-to-client;
        // what the client itself registered is not consulted.
        return player.connection != null && NetworkRegistry.isRegistered(NetworkDirection.PLAY_TO_CLIENT, type);
    }

    @Override
    public <T extends CustomPacketPayload> void registerConfigurationClientbound(CustomPacketPayload.Type<T> type,
                                                                                 StreamCodec<? super FriendlyByteBuf, T> codec,
                                                                                 ConfigurationReceiver<T> receiver) {
        // Configuration receivers get no packet context; instead they are handed the connection's
        // disconnect method, bound when the payload arrives, so a receiver can drop the
        // connection.
        NetworkRegistry.register(NetworkDirection.CONFIGURATION_TO_CLIENT, type, codec,
                (payload, context) -> receiver.receive(payload, context.getConnection()::disconnect));
    }

    @Override
    public void addConfigurationPayloads(Supplier<List<CustomPacketPayload>> payloads) {
        // Suppliers are stored instead of lists, so ConfigurationPayloadsTask builds the payloads
        // afresh for each connection when its task starts.
        ForgeRegistrations.CONFIGURATION_PAYLOADS.add(payloads);
    }

    @Override
    public void invalidateBlockHandlers(Level level, BlockPos pos) {
        HandlerCaches.invalidate(level, pos);
    }

    @Override
    public void registerBrewingRecipe(IBrewingRecipe recipe) {
        // Wrapped in the Forge adapter so that Forge's brewing registry can consult the library
        // recipe.
        BrewingRecipeRegistry.addRecipe(new ForgeBrewingRecipe(recipe));
    }

    /**
     * A received payload's context: the sending player on the server, the client's own player on the client.
     */
    private record ForgePacketContext(CustomPayloadEvent.Context context) implements PacketContext {
        @Override
        public Player getPlayer() {
            // On the client the handling player is the local one, since the context's sender
            // belongs to the server side.
            return context.isClientSide() ? Minecraft.getInstance().player : context.getSender();
        }

        @Override
        public void queue(Runnable runnable) {
            // Defers the runnable to the side's main thread, as packet handlers run on the network
            // thread.
            context.enqueueWork(runnable);
        }

        @Override
        public Env getEnvironment() {
            return context.isClientSide() ? Env.CLIENT : Env.SERVER;
        }
    }
}
