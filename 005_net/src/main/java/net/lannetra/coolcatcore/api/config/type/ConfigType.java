package net.lannetra.coolcatcore.api.config.type;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * The kind of a config value: how it is stored in the config file, typed in as text and checked.
 *
 * @see ConfigTypes
 */
public interface ConfigType<T> {
    /** Reads and writes the value in the config file and in sync packets. */
    Codec<T> codec();

    /** Reads a value typed as text. */
    ValidationResult<T> parse(String text);

    /** The value as text, as {@link #parse} reads it. */
    default String format(T value) {
        return String.valueOf(value);
    }

    /** Checks a value against the type's own rules (ranges &c.). */
    default ValidationResult<T> validate(T value) {
        return ValidationResult.ok(value);
    }

    default boolean equals(T first, T second) {
        return Objects.equals(first, second);
    }

    /** Lines describing the accepted values, for tooltips. */
    default List<Component> describe() {
        return List.of();
    }
}
