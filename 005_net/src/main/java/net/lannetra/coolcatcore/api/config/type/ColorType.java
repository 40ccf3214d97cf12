/*
 * Converts config colours between ints and hex text, with or without alpha; the codec reads
 * through parse and writes through format, so file values pass the same checks as typed ones.
 */
package net.lannetra.coolcatcore.api.config.type;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * A colour, written {@code #RRGGBB} (or {@code #AARRGGBB} with alpha) in the config file.
 */
public final class ColorType implements ConfigType<Integer> {
    private final boolean alpha;
    private final Codec<Integer> codec;

    ColorType(boolean alpha) {
        this.alpha = alpha;
        // A parse error becomes a DataResult error with its message text, so a bad file colour
        // fails decoding.
        this.codec = Codec.STRING.comapFlatMap(text -> {
            ValidationResult<Integer> parsed = parse(text);
            return parsed.isError() ? DataResult.error(() -> parsed.message().orElseThrow().getString()) : DataResult.success(parsed.value());
        }, this::format);
    }

    public boolean hasAlpha() {
        return alpha;
    }

    @Override
    public Codec<Integer> codec() {
        return codec;
    }

    @Override
    public ValidationResult<Integer> parse(String text) {
        String hex = text.trim().startsWith("#") ? text.trim().substring(1) : text.trim();
        // Six hex digits without alpha, eight with; the leading '#' is optional.
        if (hex.length() != (alpha ? 8 : 6)) return invalid(text);
        try {
            // Parsing as long lets eight digits past 7FFFFFFF through; the cast keeps the low 32
            // bits, so FF000000 becomes -16777216.
            return validate((int) Long.parseLong(hex, 16));
        } catch (NumberFormatException e) {
            return invalid(text);
        }
    }

    private ValidationResult<Integer> invalid(String text) {
        return ValidationResult.error(Component.translatableWithFallback("config.coolcatlib.error.color",
                alpha ? "Not a color (#AARRGGBB): %s" : "Not a color (#RRGGBB): %s", text));
    }

    /** Without alpha, only the colour channels are kept. */
    @Override
    public ValidationResult<Integer> validate(Integer value) {
        return ValidationResult.ok(alpha ? value : value & 0xFFFFFF);
    }

    @Override
    public String format(Integer value) {
        // Without alpha the top byte is masked off, so the output always has six digits.
        return alpha ? String.format(Locale.ROOT, "#%08X", value) : String.format(Locale.ROOT, "#%06X", value & 0xFFFFFF);
    }

    @Override
    public List<Component> describe() {
        return List.of(Component.literal(alpha ? "#AARRGGBB" : "#RRGGBB"));
    }
}
