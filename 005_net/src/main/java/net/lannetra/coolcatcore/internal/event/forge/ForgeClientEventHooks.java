/*
 * Forwards Forge client events into the library's own client event objects. Events on the global
 * Forge bus (client tick start and end, player login and logout, item tooltips and client command
 * registration) call the matching library invokers with the current Minecraft client, player,
 * dispatcher or tooltip data. Registration events that Forge fires on the mod bus (key mappings,
 * tooltip component factories, entity renderers, extra models and item decorations) go straight to
 * ClientServicesImpl. Tooltip modification is spread over three listeners at different priorities
 * so the library's listener bands keep their order relative to other handlers.
 */
package net.lannetra.coolcatcore.internal.event.forge;

import net.lannetra.coolcatcore.api.event.v2.client.ClientCommandEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ItemTooltipEvents;
import net.lannetra.coolcatcore.api.event.v2.core.EventPhase;
import net.lannetra.coolcatcore.api.item.ComponentItem;
import net.lannetra.coolcatcore.internal.platform.forge.ClientServicesImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ForgeClientEventHooks {
    private ForgeClientEventHooks() {
    }

    /**
     * The caller supplies the mod bus because the registration events are posted there, while
     * every other hook is attached to MinecraftForge.EVENT_BUS, so hooks on both buses are only in
     * place after this has run.
     */
    public static void register(IEventBus modBus) {
        // Tick, network, tooltip and command events are posted on the global game bus.
        IEventBus bus = MinecraftForge.EVENT_BUS;
        ForgeEventHooks.listen(bus, TickEvent.ClientTickEvent.Pre.class, event ->
                ClientTickEvents.START.invoker().onStartTick(Minecraft.getInstance()));
        ForgeEventHooks.listen(bus, TickEvent.ClientTickEvent.Post.class, event ->
                ClientTickEvents.END.invoker().onEndTick(Minecraft.getInstance()));
        ForgeEventHooks.listen(bus, ClientPlayerNetworkEvent.LoggingIn.class, event ->
                ClientPlayerEvents.JOIN.invoker().onJoin(event.getPlayer()));
        ForgeEventHooks.listen(bus, ClientPlayerNetworkEvent.LoggingOut.class, event ->
                ClientPlayerEvents.LEAVE.invoker().onLeave(event.getPlayer()));
        ForgeEventHooks.listen(bus, ItemTooltipEvent.class, event -> ComponentItem.onTooltip(event.getItemStack(), event.getToolTip()));
        // Forge runs HIGHEST listeners before NORMAL and NORMAL before LOWEST, so FIRST-band
        // tooltip listeners see the lines before default-priority handlers elsewhere and LAST-band
        // listeners see them after.
        tooltipBand(bus, EventPriority.HIGHEST, EventPhase.Band.FIRST);
        tooltipBand(bus, EventPriority.NORMAL, EventPhase.Band.MIDDLE);
        tooltipBand(bus, EventPriority.LOWEST, EventPhase.Band.LAST);
        ForgeEventHooks.listen(bus, RegisterClientCommandsEvent.class, event ->
                ClientCommandEvents.REGISTER.invoker().register(event.getDispatcher(), event.getBuildContext()));
        // These five events arrive on the mod bus during client setup.
        ForgeEventHooks.listen(modBus, RegisterKeyMappingsEvent.class, ClientServicesImpl::onRegisterKeyMappings);
        ForgeEventHooks.listen(modBus, RegisterClientTooltipComponentFactoriesEvent.class, ClientServicesImpl::onRegisterTooltipComponents);
        ForgeEventHooks.listen(modBus, EntityRenderersEvent.RegisterRenderers.class, ClientServicesImpl::onRegisterRenderers);
        ForgeEventHooks.listen(modBus, ModelEvent.RegisterAdditional.class, ClientServicesImpl::onRegisterAdditionalModels);
        ForgeEventHooks.listen(modBus, RegisterItemDecorationsEvent.class, ClientServicesImpl::onRegisterItemDecorations);
    }

    /**
     * The false argument keeps the listener from receiving cancelled tooltip events. The
     * hasListeners check skips building a TooltipContext when nothing is registered in this band,
     * and the tooltip list is passed as is, so listeners change the lines Forge will show.
     */
    private static void tooltipBand(IEventBus bus, EventPriority priority, EventPhase.Band band) {
        bus.addListener(priority, false, ItemTooltipEvent.class, event -> {
            if (ItemTooltipEvents.MODIFY.hasListeners(band)) {
                ItemTooltipEvents.MODIFY.invoker(band).modify(
                        event.getItemStack(),
                        Item.TooltipContext.of(Minecraft.getInstance().level),
                        event.getFlags(),
                        event.getToolTip());
            }
        });
    }
}
