package net.lannetra.coolcatcanvas.api.client.armature.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Animation setups per item. Entries may be registry suppliers: those are
 * resolved on the first lookup, so they can be registered before the items
 * exist.
 */
public final class ArmatureItems {

    private ArmatureItems() {
    }

    /**
     * Concurrent maps, because registration and lookup may happen on different threads.
     */
    private static final Map<Item, Consumer<Animator>> SETUPS = new ConcurrentHashMap<>();
    private static final Map<Supplier<? extends Item>, Consumer<Animator>> PENDING = new ConcurrentHashMap<>();

    /** Plays {@code setup}'s animations wherever this item is drawn. */
    public static void register(Item item, Consumer<Animator> setup) {
        SETUPS.put(item, setup);
    }

    /** Like {@link #register(Item, Consumer) the above}, for registry items. */
    public static void register(Supplier<? extends Item> item, Consumer<Animator> setup) {
        PENDING.put(item, setup);
    }

    /** The setup for {@code item} — {@code null} when none is registered. */
    public static @Nullable Consumer<Animator> setup(Item item) {
        // Suppliers are resolved lazily, so the items only have to exist by the first lookup.
        if (!PENDING.isEmpty()) {
            // An item registered both directly and through a supplier ends up with the supplier's
            // setup once this runs.
            PENDING.forEach((supplier, setup) -> SETUPS.put(supplier.get(), setup));
            PENDING.clear();
        }
        return SETUPS.get(item);
    }
}
