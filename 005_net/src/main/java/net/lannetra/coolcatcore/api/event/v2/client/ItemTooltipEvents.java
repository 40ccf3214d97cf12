package net.lannetra.coolcatcore.api.event.v2.client;

import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * Item tooltip events.
 */
public final class ItemTooltipEvents {

    /** Fired when an item's tooltip lines are built; listeners may add lines before the advanced ones. */
    public static final EventInvoker<Append> APPEND =
            EventInvoker.create(Append.class, listeners -> (stack, context, player, flag, lines) -> {
                for (Append listener : listeners) listener.append(stack, context, player, flag, lines);
            });

    /** Fired when a tooltip is about to be shown; listeners may change any line. */
    public static final EventInvoker<Modify> MODIFY =
            EventInvoker.create(Modify.class, listeners -> (stack, context, flag, lines) -> {
                for (Modify listener : listeners) listener.modify(stack, context, flag, lines);
            });

    private ItemTooltipEvents() {}

    /** @see #APPEND */
    @FunctionalInterface
    public interface Append {
        void append(ItemStack stack, Item.TooltipContext context, @Nullable Player player, TooltipFlag flag, List<Component> lines);
    }

    /** @see #MODIFY */
    @FunctionalInterface
    public interface Modify {
        void modify(ItemStack stack, Item.TooltipContext context, TooltipFlag flag, List<Component> lines);
    }
}
