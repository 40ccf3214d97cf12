/*
 * Bridges Forge game events to the library's own event objects. register attaches one listener per
 * Forge event on the game bus. Each listener forwards the event to the matching invoker, narrowing
 * to ServerPlayer where the library event expects one, and turns an interrupting result into Forge
 * cancellation. It also keeps ServerLifecycleHooks pointed at the running server, adds
 * configuration payload tasks and reload listeners, brackets mining checks with MiningContext, and
 * records and vets spawns through SpawnTracking.
 */
package net.lannetra.coolcatcore.internal.event.forge;

import java.util.function.Consumer;

import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerLifecycleEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerTickEvents;
import net.lannetra.coolcatcore.api.hooks.ServerLifecycleHooks;
import net.lannetra.coolcatcore.internal.config.CommandOwners;
import net.lannetra.coolcatcore.internal.event.MiningContext;
import net.lannetra.coolcatcore.internal.event.SpawnTracking;
import net.lannetra.coolcatcore.internal.platform.forge.ConfigurationPayloadsTask;
import net.lannetra.coolcatcore.internal.platform.forge.ForgeRegistrations;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.network.GatherLoginConfigurationTasksEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ForgeEventHooks {
    private ForgeEventHooks() {
    }

    public static void register(IEventBus modBus) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        listen(bus, TickEvent.ServerTickEvent.Post.class, event ->
                ServerTickEvents.END.invoker().onEndTick(event.getServer()));
        // Command registration goes through CommandOwners, which receives the dispatcher, the
        // build context and the command selection of this registration.
        listen(bus, RegisterCommandsEvent.class, event ->
                CommandOwners.register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection()));
        // On every datapack reload, each server reload listener collected in ForgeRegistrations is
        // added again.
        listen(bus, AddReloadListenerEvent.class, event ->
                ForgeRegistrations.SERVER_RELOAD_LISTENERS.values().forEach(event::addListener));
        // Each connecting client gets its own ConfigurationPayloadsTask in the login configuration
        // phase, bound to that client's connection.
        listen(bus, GatherLoginConfigurationTasksEvent.class, event ->
                event.addTask(new ConfigurationPayloadsTask(event.getConnection())));
        // The server is stored before it starts and cleared after it stops, so
        // ServerLifecycleHooks does not keep a stopped server.
        listen(bus, ServerAboutToStartEvent.class, event -> ServerLifecycleHooks.updateServerState(event.getServer()));
        listen(bus, ServerStoppedEvent.class, event -> {
            // STOPPED listeners run first, while ServerLifecycleHooks still holds the server, and
            // the reference is cleared only afterwards.
            ServerLifecycleEvents.STOPPED.invoker().onStopped(event.getServer());
            ServerLifecycleHooks.updateServerState(null);
        });

        // The instanceof check narrows the type and also skips any player that is not a server
        // player.
        listen(bus, PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) PlayerEvents.JOIN.invoker().onJoin(player);
        });
        listen(bus, PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) PlayerEvents.LEAVE.invoker().onLeave(player);
        });
        // Tick events pass event.player without narrowing, so START_TICK and END_TICK may see
        // players on either logical side.
        listen(bus, TickEvent.PlayerTickEvent.Pre.class, event -> PlayerEvents.START_TICK.invoker().onStartTick(event.player));
        listen(bus, TickEvent.PlayerTickEvent.Post.class, event -> PlayerEvents.END_TICK.invoker().onEndTick(event.player));
        listen(bus, PlayerEvent.Clone.class, event -> {
            // Both the old and the new player must be server players. isWasDeath separates a death
            // respawn from other clones, such as a return from the End.
            if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer player) {
                PlayerEvents.CLONE.invoker().onClone(original, player, event.isWasDeath());
            }
        });
        listen(bus, PlayerEvent.PlayerRespawnEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) PlayerEvents.RESPAWN.invoker().onRespawn(player, event.isEndConquered());
        });
        listen(bus, PlayerEvent.PlayerChangedDimensionEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerEvents.CHANGE_DIMENSION.invoker().onChangeDimension(player, event.getFrom(), event.getTo());
            }
        });
        listen(bus, EntityItemPickupEvent.class, event -> {
            // When the combined PICKUP_ITEM result is an interrupt, the Forge pickup is canceled
            // and the item stays on the ground.
            if (event.getEntity() instanceof ServerPlayer player
                    && PlayerEvents.PICKUP_ITEM.invoker().onPickupItem(player, event.getItem()).isInterrupt()) {
                event.setCanceled(true);
            }
        });
        listen(bus, AdvancementEvent.AdvancementEarnEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerEvents.ADVANCEMENT_EARNED.invoker().onAdvancementEarned(player, event.getAdvancement());
            }
        });
        listen(bus, PlayerEvent.ItemCraftedEvent.class, event ->
                PlayerEvents.CRAFTED.invoker().onCrafted(event.getEntity(), event.getCrafting(), event.getInventory()));
        listen(bus, PlayerEvent.ItemSmeltedEvent.class, event -> {
            // SMELTED only fires while the player's open menu is a furnace-type menu. The
            // container behind its result slot is passed as the inventory the item came from.
            if (event.getEntity().containerMenu instanceof AbstractFurnaceMenu menu) {
                PlayerEvents.SMELTED.invoker().onSmelted(event.getEntity(), event.getSmelting(),
                        menu.getSlot(AbstractFurnaceMenu.RESULT_SLOT).container);
            }
        });
        listen(bus, ItemFishedEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerEvents.ITEM_FISHED.invoker().onItemFished(player, event.getHookEntity(), event.getDrops());
            }
        });
        listen(bus, PlayerEvent.BreakSpeed.class, event -> {
            // enter sets the block position for this check (null when the event has none) and
            // returns the previous context. The finally restores that context, so nested checks
            // and exceptions leave it as it was.
            var outer = MiningContext.enter(event.getPosition().orElse(null));
            try {
                event.setNewSpeed(MiningContext.breakSpeed(event.getEntity(), event.getState(), event.getNewSpeed()));
            } finally {
                MiningContext.exit(outer);
            }
        });
        listen(bus, PlayerEvent.HarvestCheck.class, event -> {
            // Same bracketing as for break speed, so canHarvest sees the position of the block
            // being checked.
            var outer = MiningContext.enter(event.getPos());
            try {
                event.setCanHarvest(MiningContext.canHarvest(event.getEntity(), event.getTargetBlock(), event.canHarvest()));
            } finally {
                MiningContext.exit(outer);
            }
        });
        // The cast relies on Entity implementing SpawnTracking.Tracked through
        // EntitySpawnTrackingMixin. It records the spawn type for later spawn checks.
        listen(bus, MobSpawnEvent.FinalizeSpawn.class, event ->
                ((SpawnTracking.Tracked) event.getEntity()).coolcatlib$setSpawnReason(event.getSpawnType()));
        listen(bus, EntityJoinLevelEvent.class, event -> {
            // Only entities that are newly added on a server level are vetted, and entities loaded
            // from disk are let through. Canceling keeps a refused entity out of the level.
            if (!event.loadedFromDisk() && event.getLevel() instanceof ServerLevel level
                    && SpawnTracking.refuse(event.getEntity(), level)) {
                event.setCanceled(true);
            }
        });
    }

    /** Listens to {@code type} on {@code bus} at the normal priority. */
    public static <E extends Event> void listen(IEventBus bus, Class<E> type, Consumer<E> listener) {
        // The false makes the listener skip events that an earlier listener has already canceled.
        bus.addListener(EventPriority.NORMAL, false, type, listener);
    }
}
