package net.lannetra.coolcatcore.api.event.v2.common;

import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.lannetra.coolcatcore.api.event.v2.core.EventResultHolder;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Player gameplay and progression events: crafting, breaking, menus, and more.
 */
public final class PlayerEvents {

    /** Fired when a player joins the server. */
    public static final EventInvoker<Join> JOIN =
            EventInvoker.create(Join.class, listeners -> player -> {
                // Void events run every listener in list order. An exception from one stops the
                // ones after it.
                for (Join listener : listeners) listener.onJoin(player);
            });

    /** Fired when a player leaves the server. */
    public static final EventInvoker<Leave> LEAVE =
            EventInvoker.create(Leave.class, listeners -> player -> {
                for (Leave listener : listeners) listener.onLeave(player);
            });

    /** Fired at the start of each player tick. */
    public static final EventInvoker<StartTick> START_TICK =
            EventInvoker.create(StartTick.class, listeners -> player -> {
                for (StartTick listener : listeners) listener.onStartTick(player);
            });

    /** Fired at the end of each player tick. */
    public static final EventInvoker<EndTick> END_TICK =
            EventInvoker.create(EndTick.class, listeners -> player -> {
                for (EndTick listener : listeners) listener.onEndTick(player);
            });

    /** Fired when a player is cloned into a new player instance. */
    public static final EventInvoker<Clone> CLONE =
            EventInvoker.create(Clone.class, listeners -> (original, player, died) -> {
                // died tells listeners whether this clone follows the original player's death.
                for (Clone listener : listeners) listener.onClone(original, player, died);
            });

    /** Fired when the server respawns a player (after death or traveling from the End). */
    public static final EventInvoker<Respawn> RESPAWN =
            EventInvoker.create(Respawn.class, listeners -> (player, fromEnd) -> {
                for (Respawn listener : listeners) listener.onRespawn(player, fromEnd);
            });

    /** Fired after a player travelled between dimensions. */
    public static final EventInvoker<ChangeDimension> CHANGE_DIMENSION =
            EventInvoker.create(ChangeDimension.class, listeners -> (player, from, to) -> {
                for (ChangeDimension listener : listeners) listener.onChangeDimension(player, from, to);
            });

    /** Fired when a player is about to travel between dimensions; can block travel. */
    public static final EventInvoker<TravelToDimension> TRAVEL_TO_DIMENSION =
            EventInvoker.create(TravelToDimension.class, listeners -> (player, from, to) -> {
                // The first listener returning an interrupting result blocks travel with that
                // result, and later listeners are not called.
                for (TravelToDimension listener : listeners) {
                    EventResult result = listener.onTravelToDimension(player, from, to);
                    if (result.isInterrupt()) return result;
                }
                // Reached when no listener interrupted or none are registered.
                return EventResult.PASS;
            });

    /** Fired when a player is about to pick up an item. */
    public static final EventInvoker<PickupItem> PICKUP_ITEM =
            EventInvoker.create(PickupItem.class, listeners -> (player, item) -> {
                // Same first-interrupt-wins rule as TRAVEL_TO_DIMENSION: once one listener
                // interrupts, the rest are skipped.
                for (PickupItem listener : listeners) {
                    EventResult result = listener.onPickupItem(player, item);
                    if (result.isInterrupt()) return result;
                }
                return EventResult.PASS;
            });

    /** Fired when a player is about to open a menu; can cancel the menu creation. */
    public static final EventInvoker<OpenMenu> OPEN_MENU =
            EventInvoker.create(OpenMenu.class, listeners -> (player, menu) -> {
                // The first interrupting result decides whether the menu opens, and later
                // listeners never see the event.
                for (OpenMenu listener : listeners) {
                    EventResult result = listener.onOpenMenu(player, menu);
                    if (result.isInterrupt()) return result;
                }
                return EventResult.PASS;
            });

    /** Fired when a player earns an advancement. */
    public static final EventInvoker<AdvancementEarned> ADVANCEMENT_EARNED =
            EventInvoker.create(AdvancementEarned.class, listeners -> (player, advancement) -> {
                for (AdvancementEarned listener : listeners) listener.onAdvancementEarned(player, advancement);
            });

    /** Fired when the break-speed of a block is calculated; listeners can override the speed. */
    public static final EventInvoker<BreakSpeed> BREAK_SPEED =
            EventInvoker.create(BreakSpeed.class, listeners -> (player, state, pos, speed) -> {
                // Speed is chained: each listener receives the value left by the last interrupting
                // one. Example: base 1.0, first listener interrupts with 2.0, second receives 2.0
                // and interrupts with 3.0, so the result is interrupt(3.0).
                float current = speed;
                // Records whether any listener interrupted, even with the same value, so callers
                // can tell an override from no listener acting.
                boolean changed = false;
                for (BreakSpeed listener : listeners) {
                    EventResultHolder<Float> outcome = listener.onBreakSpeed(player, state, pos, current);
                    if (outcome.isInterrupt()) {
                        // An interrupt without a value keeps the current speed but still counts as
                        // a change.
                        current = outcome.getInterrupt().orElse(current);
                        changed = true;
                    }
                }
                // Pass when no listener interrupted or none are registered, so the caller keeps
                // its own speed.
                return changed ? EventResultHolder.interrupt(current) : EventResultHolder.pass();
            });

    /** Fired when the correct-tool-for-drops check runs; listeners can override the result. */
    public static final EventInvoker<HarvestCheck> HARVEST_CHECK =
            EventInvoker.create(HarvestCheck.class, listeners -> (player, state, pos, canHarvest) -> {
                // Unlike BREAK_SPEED, values are not chained: every listener gets the original
                // canHarvest. The first interrupt wins and the rest are skipped.
                for (HarvestCheck listener : listeners) {
                    EventResultHolder<Boolean> outcome = listener.onHarvestCheck(player, state, pos, canHarvest);
                    if (outcome.isInterrupt()) return outcome;
                }
                // Pass means no listener overrode the check, so the caller keeps its own result.
                return EventResultHolder.pass();
            });

    /** Fired when a player crafts an item. */
    public static final EventInvoker<Crafted> CRAFTED =
            EventInvoker.create(Crafted.class, listeners -> (player, crafted, grid) -> {
                for (Crafted listener : listeners) listener.onCrafted(player, crafted, grid);
            });

    /** Fired when a player obtains a smelted item. */
    public static final EventInvoker<Smelted> SMELTED =
            EventInvoker.create(Smelted.class, listeners -> (player, smelted, furnace) -> {
                for (Smelted listener : listeners) listener.onSmelted(player, smelted, furnace);
            });

    /** Fired when a player catches items with a fishing rod. */
    public static final EventInvoker<ItemFished> ITEM_FISHED =
            EventInvoker.create(ItemFished.class, listeners -> (player, hook, items) -> {
                // Listeners share the same items list, so changes made by one are visible to the
                // rest.
                for (ItemFished listener : listeners) listener.onItemFished(player, hook, items);
            });

    /**
     * Holder for event constants only; it cannot be instantiated.
     */
    private PlayerEvents() {}

    /** @see #JOIN */
    @FunctionalInterface
    public interface Join { void onJoin(ServerPlayer player); }

    /** @see #LEAVE */
    @FunctionalInterface
    public interface Leave { void onLeave(ServerPlayer player); }

    /** @see #START_TICK */
    @FunctionalInterface
    public interface StartTick { void onStartTick(Player player); }

    /** @see #END_TICK */
    @FunctionalInterface
    public interface EndTick { void onEndTick(Player player); }

    /** @see #CLONE */
    @FunctionalInterface
    public interface Clone {
        void onClone(ServerPlayer original, ServerPlayer player, boolean died);
    }

    /** @see #RESPAWN */
    @FunctionalInterface
    public interface Respawn { void onRespawn(ServerPlayer player, boolean fromEnd); }

    /** @see #TRAVEL_TO_DIMENSION */
    @FunctionalInterface
    public interface TravelToDimension {
        EventResult onTravelToDimension(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to);
    }

    /** @see #PICKUP_ITEM */
    @FunctionalInterface
    public interface PickupItem {
        EventResult onPickupItem(ServerPlayer player, ItemEntity item);
    }

    /** @see #CRAFTED */
    @FunctionalInterface
    public interface Crafted {
        void onCrafted(Player player, ItemStack crafted, Container grid);
    }

    /** @see #SMELTED */
    @FunctionalInterface
    public interface Smelted {
        void onSmelted(Player player, ItemStack smelted, Container furnace);
    }

    /** @see #CHANGE_DIMENSION */
    @FunctionalInterface
    public interface ChangeDimension {
        void onChangeDimension(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to);
    }

    /** @see #OPEN_MENU */
    @FunctionalInterface
    public interface OpenMenu { EventResult onOpenMenu(ServerPlayer player, MenuProvider menu); }

    /** @see #ADVANCEMENT_EARNED */
    @FunctionalInterface
    public interface AdvancementEarned {
        void onAdvancementEarned(ServerPlayer player, AdvancementHolder advancement);
    }

    /** @see #BREAK_SPEED */
    @FunctionalInterface
    public interface BreakSpeed {
        /**
         * speed is the value so far and may already be changed by earlier interrupting listeners.
         * pos may be null.
         */
        EventResultHolder<Float> onBreakSpeed(Player player, BlockState state, @Nullable BlockPos pos, float speed);
    }

    /** @see #HARVEST_CHECK */
    @FunctionalInterface
    public interface HarvestCheck {
        /**
         * canHarvest is always the original value, never one set by an earlier listener. pos may
         * be null.
         */
        EventResultHolder<Boolean> onHarvestCheck(Player player, BlockState state, @Nullable BlockPos pos, boolean canHarvest);
    }

    /** @see #ITEM_FISHED */
    @FunctionalInterface
    public interface ItemFished {
        void onItemFished(ServerPlayer player, FishingHook hook, List<ItemStack> items);
    }
}
