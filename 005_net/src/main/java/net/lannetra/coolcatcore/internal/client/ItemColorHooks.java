/*
 * Defers item color registrations until the game's ItemColors exists. add queues a color with its
 * item suppliers, and onCreated registers the queue, empties it and keeps the ItemColors so every
 * later add registers at once. Both methods lock the class, so an add cannot reach the queue after
 * onCreated has drained it.
 */
package net.lannetra.coolcatcore.internal.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the item colors registered before the game made its {@link ItemColors}, and adds them
 * once it did.
 */
public final class ItemColorHooks {
    private static final List<Entry> PENDING = new CopyOnWriteArrayList<>();
    @Nullable
    private static ItemColors created;

    private ItemColorHooks() {
    }

    public static synchronized void add(ItemColor color, List<Supplier<? extends ItemLike>> items) {
        var entry = new Entry(color, items);
        if (created != null) {
            entry.register(created);
        } else {
            PENDING.add(entry);
        }
    }

    public static synchronized void onCreated(ItemColors colors) {
        created = colors;
        for (Entry entry : PENDING) {
            entry.register(colors);
        }
        PENDING.clear();
    }

    private record Entry(ItemColor color, List<Supplier<? extends ItemLike>> items) {
        void register(ItemColors colors) {
            // The suppliers are called only here, so the items need only exist by the time the
            // colors are registered.
            colors.register(color, items.stream().map(Supplier::get).toArray(ItemLike[]::new));
        }
    }
}
