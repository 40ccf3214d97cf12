// Stand-in for the game's ItemStack (net.minecraft.world.item): a count of one item.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcore.api.event.v2.client.ItemTooltipEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

/**
 * Holds a count of one item with the data components set on it; unlike the game's stacks, get
 * reads only components set on this stack, never the item's defaults.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(int count) {
        this.item = null;
        this.count = count;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public boolean is(Item item) {
        return this.item == item;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    /** Sets a component; null removes it. {@return the value it had} */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public DataComponentMap getComponents() {
        return new DataComponentMap() {
            @Override
            public <T> T get(DataComponentType<? extends T> type) {
                return ItemStack.this.get(type);
            }

            @Override
            public Set<DataComponentType<?>> keySet() {
                return components.keySet();
            }
        };
    }

    /**
     * The tooltip: the item's id as its name, the count on an advanced tooltip; Forge then posts its tooltip event
     * for mods to change the lines.
     */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        lines.add(Component.literal(id != null ? id.toString() : "item"));
        List<Component> advanced = new ArrayList<>();
        if (flag.isAdvanced()) {
            advanced.add(Component.literal("count " + count).withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.addAll(advanced);
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        // CoolCatLib's ItemStackMixin, at the return: APPEND listeners add their lines before the advanced ones.
        if (ItemTooltipEvents.APPEND.hasListeners()) {
            lines.removeAll(advanced);
            ItemTooltipEvents.APPEND.invoker().append(this, context, player, flag, lines);
            lines.addAll(advanced);
        }
        return lines;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /**
     * Gives the stored item even when the stack is empty, and null for EMPTY, where the game gives
     * air.
     */
    public Item getItem() {
        return item;
    }

    /** Whether the stack shows the enchantment glint; the stand-in's stacks carry no enchantments. */
    public boolean hasFoil() {
        return false;
    }

    /**
     * Only the count decides here, unlike the game, where a stack of air is empty too.
     */
    public boolean isEmpty() {
        return count <= 0;
    }

    public int getCount() {
        return count;
    }
}
