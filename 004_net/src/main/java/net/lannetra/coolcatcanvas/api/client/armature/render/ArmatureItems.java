package net.lannetra.coolcatcanvas.api.client.armature.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.minecraft.class_1792;

import org.jetbrains.annotations.Nullable;

/**
 * Item-side armature animation hooks: a registry of animator setups per item. Items registered
 * through a supplier are resolved on the first lookup after registration.
 */
public final class ArmatureItems {
    private ArmatureItems() { }

    private static final Map<class_1792, Consumer<Animator>> SETUPS = new ConcurrentHashMap<>();
    /**
     * Keyed by supplier instance, so registering the same supplier again keeps only the last
     * setup.
     */
    private static final Map<Supplier<? extends class_1792>, Consumer<Animator>> PENDING =
            new ConcurrentHashMap<>();

    /** Registers the animator {@code setup} for {@code item}. */
    public static void register(class_1792 item, Consumer<Animator> setup) {
        SETUPS.put(item, setup);
    }

    /** As {@link #register(class_1792, Consumer)}, with the item resolved lazily. */
    public static void register(Supplier<? extends class_1792> item, Consumer<Animator> setup) {
        PENDING.put(item, setup);
    }

    /** The item's setup, or {@code null}. */
    public static @Nullable Consumer<Animator> setup(class_1792 item) {
        if (!PENDING.isEmpty()) {
            // Suppliers are resolved on the first lookup after registration and must return a
            // non-null item, since ConcurrentHashMap rejects null keys. A pending setup replaces a
            // direct registration for the same item.
            PENDING.forEach((supplier, setup) -> SETUPS.put(supplier.get(), setup));
            PENDING.clear();
        }
        // Null when the item has no registered setup.
        return SETUPS.get(item);
    }
}
