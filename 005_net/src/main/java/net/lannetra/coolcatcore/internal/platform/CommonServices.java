/*
 * Declares the platform hooks shared by client and server: deferred registers, creative tabs,
 * block-entity and extended menu types, server reload listeners, payload registration and sending
 * for the play and configuration phases, block handler invalidation and brewing recipes. get
 * returns whatever the forge CommonServicesImpl.get supplies, and each abstract method is left to
 * it.
 */
package net.lannetra.coolcatcore.internal.platform;

import dev.architectury.injectables.annotations.ExpectPlatform;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.brewing.IBrewingRecipe;
import net.lannetra.coolcatcore.api.menu.ExtendedMenus;
import net.lannetra.coolcatcore.api.network.PayloadReceiver;
import net.lannetra.coolcatcore.api.registry.BlockEntityTypes;
import net.lannetra.coolcatcore.api.registry.DeferredRegister;
import net.lannetra.coolcatcore.internal.platform.forge.CommonServicesImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public interface CommonServices {
    /**
     * Marked for Architectury's ExpectPlatform handling; the body forwards to the forge
     * implementation's static get.
     */
    @ExpectPlatform @ExpectPlatform.Transformed
    static CommonServices get() {
        return CommonServicesImpl.get();
    }

    <T> DeferredRegister<T> createDeferredRegister(String modId, ResourceKey<? extends Registry<T>> registryKey);

    CreativeModeTab.Builder creativeTabBuilder();
    <T extends BlockEntity> BlockEntityType<T> createBlockEntityType(BlockEntityTypes.Factory<? extends T> factory, Block... blocks);

    <T extends AbstractContainerMenu> MenuType<T> createExtendedMenuType(ExtendedMenus.Factory<T> factory);
    /**
     * The writer puts extra menu data into a RegistryFriendlyByteBuf, the same buffer type the
     * play-phase payload codecs below read from.
     */
    void openExtendedMenu(ServerPlayer player, MenuProvider menuProvider, Consumer<RegistryFriendlyByteBuf> extraDataWriter);

    /**
     * Registers a server reload listener under the given identifier.
     */
    void registerServerReloadListener(ResourceLocation id, PreparableReloadListener listener);

    <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                             PayloadReceiver<T> receiver);
    <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                             PayloadReceiver<T> receiver);

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
    /**
     * Takes a payload type rather than a payload, so a player can be checked before sendToPlayer
     * is called.
     */
    boolean canPlayerReceive(ServerPlayer player, CustomPacketPayload.Type<?> type);

    <T extends CustomPacketPayload> void registerConfigurationClientbound(CustomPacketPayload.Type<T> type,
                                                                          StreamCodec<? super FriendlyByteBuf, T> codec,
                                                                          ConfigurationReceiver<T> receiver);
    /**
     * Configuration payloads differ from play ones: their codecs read a plain FriendlyByteBuf and
     * their receivers get a disconnect callback. Payloads to send are given as a supplier, so the
     * list is built only when the implementation asks for it.
     */
    void addConfigurationPayloads(Supplier<List<CustomPacketPayload>> payloads);

    /**
     * Identifies the block only by level and position; what is cleared there is up to the
     * implementation.
     */
    void invalidateBlockHandlers(Level level, BlockPos pos);

    void registerBrewingRecipe(IBrewingRecipe recipe);

    /**
     * Callback used by registerConfigurationClientbound for configuration-phase payloads.
     */
    @FunctionalInterface
    interface ConfigurationReceiver<T> {
        /**
         * Besides the decoded payload, the receiver gets a consumer that accepts a Component, for
         * disconnecting with that message.
         */
        void receive(T payload, Consumer<Component> disconnectHandler);
    }

}
