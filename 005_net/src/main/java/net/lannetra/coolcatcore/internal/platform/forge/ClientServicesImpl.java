/*
 * Forge client side of the platform services, shared as a single instance through get(). Menu
 * screens and block render layers are registered at once. Key mappings, tooltip factories,
 * renderers and extra-model providers are instead queued in static lists, and the static on...
 * handlers replay them into Forge's matching registration events. An entry added after its event
 * has fired is not replayed unless that event fires again. Sending a payload and looking up a
 * model go straight to the running Minecraft client.
 */
package net.lannetra.coolcatcore.internal.platform.forge;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.client.registry.MenuScreenRegistry;
import net.lannetra.coolcatcore.api.item.DecoratedItem;
import net.lannetra.coolcatcore.internal.platform.ClientServices;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

import org.jetbrains.annotations.Nullable;

public final class ClientServicesImpl implements ClientServices {
    /**
     * The only instance; the private constructor leaves get() as the way to reach it.
     */
    private static final ClientServicesImpl INSTANCE = new ClientServicesImpl();

    /** Registrations made while mods are constructed, handed to Forge's registration events on the mod bus. */
    private static final List<KeyMapping> KEY_MAPPINGS = new CopyOnWriteArrayList<>();
    /**
     * Each entry is a deferred call that registers one tooltip factory on whatever event it is
     * handed.
     */
    private static final List<Consumer<RegisterClientTooltipComponentFactoriesEvent>> TOOLTIP_COMPONENTS = new CopyOnWriteArrayList<>();
    /**
     * Holds both block-entity and entity renderer registrations, because both go through the one
     * RegisterRenderers event.
     */
    private static final List<Consumer<EntityRenderersEvent.RegisterRenderers>> RENDERERS = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let the handlers iterate while other threads add, without a
     * ConcurrentModificationException; each provider here is asked for locations only when the
     * additional-models event fires.
     */
    private static final List<Function<ResourceManager, Collection<ResourceLocation>>> EXTRA_MODELS = new CopyOnWriteArrayList<>();

    private ClientServicesImpl() {
    }

    public static ClientServices get() {
        return INSTANCE;
    }

    @Override
    public void registerKeyMapping(KeyMapping keyMapping) {
        KEY_MAPPINGS.add(keyMapping);
    }

    @Override
    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void registerMenuScreen(
        Supplier<? extends MenuType<? extends M>> menuType,
        MenuScreenRegistry.ScreenFactory<M, U> factory
    ) {
        // Registers immediately, so the menu type supplier must already resolve at this call;
        // create is adapted to the constructor shape MenuScreens expects.
        MenuScreens.register(menuType.get(), factory::create);
    }

    @Override
    public <T extends TooltipComponent> void registerTooltipComponent(
        Class<T> clientObjectClass,
        Function<? super T, ? extends ClientTooltipComponent> tooltipComponentFactory
    ) {
        // The class and factory are captured now; the event's register call runs later, in
        // onRegisterTooltipComponents.
        TOOLTIP_COMPONENTS.add(event -> event.register(clientObjectClass, tooltipComponentFactory));
    }

    @Override
    public <T extends BlockEntity> void registerBlockEntityRenderer(
        Supplier<? extends BlockEntityType<? extends T>> blockEntityType,
        BlockEntityRendererProvider<T> renderer
    ) {
        // The type supplier is resolved only inside the lambda, when renderers are registered, so
        // the registry entry need not exist yet at this call.
        RENDERERS.add(event -> event.registerBlockEntityRenderer(blockEntityType.get(), renderer));
    }

    @Override
    public <T extends Entity> void registerEntityRenderer(
        Supplier<? extends EntityType<? extends T>> entityType,
        EntityRendererProvider<T> renderer
    ) {
        RENDERERS.add(event -> event.registerEntityRenderer(entityType.get(), renderer));
    }

    @Override
    public void registerBlockRenderLayer(Supplier<? extends Block> block, RenderType blockRenderType) {
        // Applied at once, so the block supplier must already return a registered block.
        ItemBlockRenderTypes.setRenderLayer(block.get(), blockRenderType);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // getConnection is null while the client has no server connection, such as on the title
        // screen.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            // Throws rather than dropping the payload; the message names the payload type's id.
            throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected to a server");
        }
        connection.send(new ServerboundCustomPayloadPacket(payload));
    }

    @Override
    public void registerExtraModels(Function<ResourceManager, Collection<ResourceLocation>> modelLocationsProvider) {
        EXTRA_MODELS.add(modelLocationsProvider);
    }

    @Override
    public @Nullable BakedModel getExtraModel(ResourceLocation modelLocation) {
        return Minecraft.getInstance().getModelManager().getModel(modelLocation);
    }

    /** Adds the decorators of each registered {@link DecoratedItem}. */
    public static void onRegisterItemDecorations(RegisterItemDecorationsEvent event) {
        // Scans the whole item registry each time the event fires, so any item implementing
        // DecoratedItem is covered without registering it separately.
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (BuiltInRegistries.ITEM.get(id) instanceof DecoratedItem decorated) {
                // The cast is needed because the item was matched through its DecoratedItem
                // interface; each decorator it reports is wrapped in Forge's decorator shape,
                // which draws and then returns false.
                decorated.registerDecorators(decorator -> event.register((Item) decorated, (graphics, font, stack, x, y) -> {
                    decorator.extract(graphics, font, stack, x, y);
                    return false;
                }));
            }
        }
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Replays every queued key mapping into the event, in the order they were added.
        KEY_MAPPINGS.forEach(event::register);
    }

    public static void onRegisterTooltipComponents(RegisterClientTooltipComponentFactoriesEvent event) {
        TOOLTIP_COMPONENTS.forEach(registration -> registration.accept(event));
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        RENDERERS.forEach(registration -> registration.accept(event));
    }

    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // The resource manager is fetched once per event and passed to every provider.
        ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
        // Each provider's locations are registered one by one; a provider returning an empty
        // collection adds nothing.
        EXTRA_MODELS.forEach(provider -> provider.apply(resourceManager).forEach(event::register));
    }
}
