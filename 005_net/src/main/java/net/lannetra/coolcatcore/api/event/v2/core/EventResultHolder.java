package net.lannetra.coolcatcore.api.event.v2.core;

import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * An {@link EventResult} carrying a value: an interrupting holder replaces the value the action
 * would have used, a passing one leaves it as it is.
 *
 * @param <T> the value type
 */
public final class EventResultHolder<T> {
    private static final EventResultHolder<?> PASS = new EventResultHolder<>(EventResult.PASS, null);

    private final EventResult result;
    @Nullable
    private final T value;

    private EventResultHolder(EventResult result, @Nullable T value) {
        this.result = result;
        this.value = value;
    }

    /** A holder that leaves the value unchanged. */
    @SuppressWarnings("unchecked")
    public static <T> EventResultHolder<T> pass() {
        return (EventResultHolder<T>) PASS;
    }

    /** A holder that replaces the value with {@code value}. */
    public static <T> EventResultHolder<T> interrupt(T value) {
        return new EventResultHolder<>(EventResult.INTERRUPT, value);
    }

    public boolean isInterrupt() {
        return result.isInterrupt();
    }

    /** The replacing value, or empty when this holder passes. */
    public Optional<T> getInterrupt() {
        return isInterrupt() ? Optional.ofNullable(value) : Optional.empty();
    }

    /** Hands the replacing value to {@code action} when this holder interrupts. */
    public void ifInterrupt(Consumer<T> action) {
        getInterrupt().ifPresent(action);
    }
}
