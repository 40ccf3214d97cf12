/*
 * Describes a numeric config value through functions supplied at construction: a codec for saved
 * data, a parser for typed text and a converter from double for slider positions. Typed text goes
 * through parse, and validate then checks the value against whichever bounds are set. The range
 * line from describe appears only when both bounds exist. Instances never change; slider returns a
 * copy with the flag on.
 */
package net.lannetra.coolcatcore.api.config.type;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A whole or decimal number, optionally kept within {@code [min, max]} and edited with a slider.
 */
public final class NumberType<N extends Number> implements ConfigType<N> {
    private final Codec<N> codec;
    private final Function<String, N> parser;
    private final DoubleFunction<N> fromDouble;
    private final boolean integral;
    /**
     * A null bound leaves that side open; either bound may be set without the other.
     */
    @Nullable private final N min;
    @Nullable private final N max;
    private final boolean slider;

    NumberType(Codec<N> codec, Function<String, N> parser, DoubleFunction<N> fromDouble, boolean integral,
               @Nullable N min, @Nullable N max, boolean slider) {
        this.codec = codec;
        this.parser = parser;
        this.fromDouble = fromDouble;
        this.integral = integral;
        this.min = min;
        this.max = max;
        this.slider = slider;
    }

    /** The same type, edited with a slider when it is bounded. */
    public NumberType<N> slider() {
        // Copies every field into a new instance and leaves this one unchanged; the flag is set
        // even for an unbounded type, so isBounded is tested separately.
        return new NumberType<>(codec, parser, fromDouble, integral, min, max, true);
    }

    public boolean isSlider() {
        return slider;
    }

    public boolean isBounded() {
        return min != null && max != null;
    }

    public N min() {
        return min;
    }

    public N max() {
        return max;
    }

    public boolean isIntegral() {
        return integral;
    }

    /** The nearest value of this type; whole numbers are rounded. */
    public N fromDouble(double value) {
        // Whole numbers go through Math.round first, so 2.5 gives 3 and -2.5 gives -2; the rounded
        // long is widened back to double for the converter.
        return fromDouble.apply(integral ? Math.round(value) : value);
    }

    @Override
    public Codec<N> codec() {
        return codec;
    }

    @Override
    public ValidationResult<N> parse(String text) {
        try {
            // Only NumberFormatException is caught; the error shows the text as typed, before
            // trimming.
            return ValidationResult.ok(parser.apply(text.trim()));
        } catch (NumberFormatException e) {
            return ValidationResult.error(Component.translatableWithFallback("config.coolcatlib.error.number", "Not a number: %s", text));
        }
    }

    @Override
    public ValidationResult<N> validate(N value) {
        // Compares as doubles and checks each bound only when it is set; a value equal to a bound
        // passes, so with 0 and 10, 10 is accepted and 10.5 refused. A missing side is shown as
        // "-∞" or "∞".
        if ((min != null && value.doubleValue() < min.doubleValue()) || (max != null && value.doubleValue() > max.doubleValue())) {
            return ValidationResult.error(Component.translatableWithFallback("config.coolcatlib.error.range",
                    "Must be between %s and %s", min != null ? min : "-∞", max != null ? max : "∞"));
        }
        return ValidationResult.ok(value);
    }

    @Override
    public List<Component> describe() {
        // With one bound or none there is no range line, only an empty list.
        if (!isBounded()) return List.of();
        return List.of(Component.translatableWithFallback("config.coolcatlib.info.range", "Range: %s – %s", min, max));
    }
}
