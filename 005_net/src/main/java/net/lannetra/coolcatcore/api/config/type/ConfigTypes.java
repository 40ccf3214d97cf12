package net.lannetra.coolcatcore.api.config.type;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The types a config value can have.
 */
public final class ConfigTypes {
    private ConfigTypes() {}

    public static final ConfigType<Boolean> BOOLEAN = new ConfigType<>() {
        @Override
        public Codec<Boolean> codec() {
            return Codec.BOOL;
        }

        @Override
        public ValidationResult<Boolean> parse(String text) {
            return switch (text.trim().toLowerCase(Locale.ROOT)) {
                case "true", "on", "yes" -> ValidationResult.ok(true);
                case "false", "off", "no" -> ValidationResult.ok(false);
                default -> ValidationResult.error(Component.translatableWithFallback("config.coolcatlib.error.boolean", "Not true or false: %s", text));
            };
        }
    };

    public static final NumberType<Integer> INT = intRange(null, null);
    public static final ColorType RGB = new ColorType(false);
    public static final ColorType ARGB = new ColorType(true);

    /** A whole number within {@code [min, max]}; a {@code null} bound leaves that side open. */
    public static NumberType<Integer> intRange(Integer min, Integer max) {
        return new NumberType<>(Codec.INT, Integer::parseInt, value -> (int) value, true, min, max, false);
    }

    /** A decimal number within {@code [min, max]}; a {@code null} bound leaves that side open. */
    public static NumberType<Double> doubleRange(Double min, Double max) {
        return new NumberType<>(Codec.DOUBLE, Double::parseDouble, value -> value, false, min, max, false);
    }

    public static <E extends Enum<E>> EnumType<E> enumOf(Class<E> type) {
        return new EnumType<>(type);
    }
}
