package net.lannetra.coolcatcore.api.config.type;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of parsing or checking a config value: the (possibly corrected) value, or why it was refused.
 */
public final class ValidationResult<T> {
    @Nullable private final T value;
    @Nullable private final Component message;

    private ValidationResult(@Nullable T value, @Nullable Component message) {
        this.value = value;
        this.message = message;
    }

    public static <T> ValidationResult<T> ok(T value) {
        return new ValidationResult<>(value, null);
    }

    public static <T> ValidationResult<T> error(Component message) {
        return new ValidationResult<>(null, message);
    }

    public boolean isError() {
        return message != null;
    }

    /** The accepted value; {@code null} for an error. */
    public T value() {
        return value;
    }

    /** Why the value was refused. */
    public Optional<Component> message() {
        return Optional.ofNullable(message);
    }

    /** Checks an accepted value further; an error is passed on as it is. */
    public <U> ValidationResult<U> then(Function<? super T, ValidationResult<U>> next) {
        return isError() ? error(message) : next.apply(value);
    }
}
