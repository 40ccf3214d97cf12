package net.lannetra.coolcatcore.api.client.item;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentRegistry;
import net.lannetra.coolcatcore.internal.attachment.AttachmentBundle;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/**
 * Answers "did this itemstack actually change, or is it just a new instance of
 * what was on screen," which decides whether the held item plays its swap
 * animation.
 *
 * <p>Two stacks count as the same when their item and count match and every
 * component matches, except components declared quiet through {@link #quiet}
 * and the attachment bundles. Inside the bundles only attachments that play a
 * swap animation are compared. Registered {@link SwapFilter}s are consulted
 * when that comparison finds a difference.
 *
 * @see SwapFilter
 */
public final class HeldItemSwaps {
    /**
     * These are copy-on-write collections, so registering during a comparison is allowed: the
     * running loop keeps iterating its own snapshot.
     */
    private static final Set<DataComponentType<?>> QUIET = new CopyOnWriteArraySet<>();
    /**
     * Suppliers wait here until the first isQuiet call. This lets a component type be declared
     * before its value exists.
     */
    private static final List<Supplier<? extends DataComponentType<?>>> QUIET_LATER = new CopyOnWriteArrayList<>();
    private static final List<SwapFilter> FILTERS = new CopyOnWriteArrayList<>();

    private HeldItemSwaps() {
    }

    /**
     * Declares components whose change never moves the hand.
     *
     * @param types the components that only change while the hand is still
     * @see #quiet(Supplier)
     */
    public static void quiet(DataComponentType<?>... types) {
        QUIET.addAll(List.of(types));
    }

    /**
     * Declares a component whose change never moves the hand, resolved on the
     * first comparison rather than passed directly.
     *
     * @param type the component that only changes while the hand is still
     * @see #quiet(DataComponentType...)
     */
    public static void quiet(Supplier<? extends DataComponentType<?>> type) {
        QUIET_LATER.add(type);
    }

    /**
     * Registers a judgment of last resort for a pair of stacks this class could
     * not decide.
     *
     * <p>Consulted once the built-in comparison has found a difference. A filter
     * widens what counts as quiet.
     *
     * @param filter decides whether the two stacks are the same item
     */
    public static void register(SwapFilter filter) {
        FILTERS.add(filter);
    }

    /**
     * Whether replacing {@code shown} with {@code next} leaves the hand in place.
     *
     * <p>Empty stacks are never quiet.
     *
     * @param shown the stack the hand was rendering
     * @param next  the instance now occupying the slot
     * @return true when the swap should not play the animation
     */
    public static boolean isQuiet(ItemStack shown, ItemStack next) {
        // This check runs before pending suppliers are resolved, so an empty slot never triggers
        // their resolution.
        if (shown.isEmpty() || next.isEmpty()) {
            return false;
        }
        // Each pending supplier is resolved once and moved into QUIET. Later calls skip this until
        // another supplier is registered.
        if (!QUIET_LATER.isEmpty()) {
            for (Supplier<? extends DataComponentType<?>> type : QUIET_LATER) {
                QUIET.add(type.get());
            }
            QUIET_LATER.clear();
        }
        // Bundle components are gathered from every registry on each call, so a registry added
        // later is covered. They are left out of the plain comparison because quietAttachments
        // compares their contents attachment by attachment.
        Set<DataComponentType<?>> bundles = new HashSet<>();
        for (AttachmentRegistry registry : AttachmentRegistry.all()) {
            bundles.add(registry.bundleComponent());
        }
        boolean resolved = sameIgnoring(shown, next,
                type -> QUIET.contains(type) || bundles.contains(type));
        // Both checks must pass. If either fails, the stacks fall through to the filters instead
        // of returning false outright.
        if (resolved && quietAttachments(shown, next)) {
            return true;
        }
        // Filters run only after a difference was found, and the first one returning true decides.
        // With no filters registered, the answer is false.
        for (SwapFilter filter : FILTERS) {
            if (filter.sameItem(shown, next)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameIgnoring(ItemStack shown, ItemStack next, Predicate<DataComponentType<?>> ignored) {
        // A different item or count is always a difference, whatever the components say; 16 arrows
        // against 15 is not quiet.
        if (!shown.is(next.getItem()) || shown.getCount() != next.getCount()) {
            return false;
        }
        // This uses the union of both key sets, so a component on only one stack is compared
        // against null and counts as a difference.
        Set<DataComponentType<?>> types = new HashSet<>(shown.getComponents().keySet());
        types.addAll(next.getComponents().keySet());
        for (DataComponentType<?> type : types) {
            if (!ignored.test(type) && !Objects.equals(shown.get(type), next.get(type))) {
                return false;
            }
        }
        return true;
    }

    private static boolean quietAttachments(ItemStack shown, ItemStack next) {
        for (AttachmentRegistry registry : AttachmentRegistry.all()) {
            DataComponentType<AttachmentBundle> type = registry.bundleComponent();
            // A missing bundle is read as EMPTY, so an absent bundle and an empty one compare
            // equal.
            AttachmentBundle before = shown.getOrDefault(type, AttachmentBundle.EMPTY);
            AttachmentBundle after = next.getOrDefault(type, AttachmentBundle.EMPTY);
            if (before.equals(after)) {
                continue;
            }
            Set<Attachment<?>> keys = new HashSet<>(before.values().keySet());
            keys.addAll(after.values().keySet());
            for (Attachment<?> attachment : keys) {
                // Attachments that do not play the swap animation may differ freely. One that
                // does, and differs or exists on only one side, fails the check.
                if (attachment.playsSwapAnimation() && !Objects.equals(before.get(attachment), after.get(attachment))) {
                    return false;
                }
            }
        }
        return true;
    }

    @FunctionalInterface
    public interface SwapFilter {
        /**
         * @param shown the stack the hand was rendering
         * @param next the instance now occupying the slot
         * @return true when the stacks count as the same item
         */
        boolean sameItem(ItemStack shown, ItemStack next);
    }
}
