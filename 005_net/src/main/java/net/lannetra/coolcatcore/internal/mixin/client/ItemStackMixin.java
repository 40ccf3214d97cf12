/*
 * Fires ItemTooltipEvents.APPEND on tooltips built by getTooltipLines while keeping the advanced
 * footer last: the durability, registry id and components lines are cut out before listeners
 * append, then put back after them.
 */
package net.lannetra.coolcatcore.internal.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.client.ItemTooltipEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ItemStack.class, priority = 2000)
public abstract class ItemStackMixin {
    @Unique private static final TextColor coolcatcore$DARK_GRAY = TextColor.fromLegacyFormat(ChatFormatting.DARK_GRAY);

    @Inject(
        method = "getTooltipLines",
        at = @At("RETURN")
    )
    private void coolcatcore$appendTooltip(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag, CallbackInfoReturnable<List<Component>> cir) {
        if (!ItemTooltipEvents.APPEND.hasListeners()) return;
        // The lines are edited in place, so only an ArrayList result is touched; any other list
        // type skips both the event and the reordering.
        if (!(cir.getReturnValue() instanceof ArrayList<Component> lines)) return;

        // The footer only exists with advanced tooltips, so otherwise nothing is set aside.
        var components = flag.isAdvanced() ? coolcatcore$takeAdvanced(lines) : List.<Component>of();

        ItemTooltipEvents.APPEND.invoker().append((ItemStack) (Object) this, context, player, flag, lines);
        // Re-adding after the event puts the footer back below whatever listeners appended.
        lines.addAll(components);
    }

    @Unique
    private List<Component> coolcatcore$takeAdvanced(List<Component> lines) {
        var itemId = BuiltInRegistries.ITEM.getKey(((ItemStack) (Object) this).getItem()).toString();

        // Scans backwards for the dark-gray plain-text line equal to the item id; i stops at 1, so
        // the name at index 0 is never taken and i - 1 is always valid.
        for (int i = lines.size() - 1; i > 0; i--) {
            var line = lines.get(i);
            if (!(line.getContents() instanceof PlainTextContents text)) continue;
            if (!itemId.equals(text.text()) || !coolcatcore$DARK_GRAY.equals(line.getStyle().getColor())) continue;

            // Example: [name, lore, durability, id, components] matches at i = 3, giving from = 2
            // and to = 5, so three lines move and [name, lore] remain.
            int from = coolcatcore$isKey(lines.get(i - 1), "item.durability") ? i - 1 : i;
            int to = (i + 1) < lines.size() && coolcatcore$isKey(lines.get(i + 1), "item.components") ? i + 2 : i + 1;

            List<Component> taken = lines.subList(from, to);
            List<Component> moved = new ArrayList<>(taken);
            // Clearing the subList view deletes those lines from the tooltip itself, which is why
            // the copy is made first.
            taken.clear();
            return moved;
        }
        return List.of();
    }

    @Unique
    private static boolean coolcatcore$isKey(Component line, String key) {
        return line.getContents() instanceof TranslatableContents content && key.equals(content.getKey());
    }
}
