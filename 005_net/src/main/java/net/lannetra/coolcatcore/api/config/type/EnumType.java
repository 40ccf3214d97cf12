/*
 * Reads and writes one constant of an enum for the config, as saved data through the codec and as
 * typed text through parse and format. Both directions go through one lookup that trims the text
 * and ignores case. Display names and descriptions come from translation keys built from the
 * enum's simple name and the constant's name. When no translation exists, the display name falls
 * back to the constant's name in words and the description to empty text.
 */
package net.lannetra.coolcatcore.api.config.type;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * One constant of an enum, picked from a dropdown. Names are translated under
 * {@code config.enum.<enum>.<constant>}, falling back to the constant's name in words.
 */
public final class EnumType<E extends Enum<E>> implements ConfigType<E> {
    private final Class<E> type;
    private final List<E> constants;
    private final Codec<E> codec;

    EnumType(Class<E> type) {
        this.type = type;
        // Snapshot of the constants in declaration order, held in an immutable list that the
        // dropdown and the lookup share.
        this.constants = List.of(type.getEnumConstants());
        // Decoding returns an error naming the enum when no constant matches; encoding writes the
        // lowercase name, so FIRST_PERSON is saved as "first_person" and reads back through the
        // same lookup.
        this.codec = Codec.STRING.comapFlatMap(name -> {
            E constant = byName(name);
            return constant != null ? DataResult.success(constant) : DataResult.error(() -> "Unknown " + type.getSimpleName() + ": " + name);
        }, constant -> constant.name().toLowerCase(Locale.ROOT));
    }

    public List<E> constants() {
        return constants;
    }

    public Component displayName(E constant) {
        return Component.translatableWithFallback(translationKey(constant), words(constant.name()));
    }

    public Component description(E constant) {
        return Component.translatableWithFallback(translationKey(constant) + ".description", "");
    }

    private String translationKey(E constant) {
        // Only the simple class name is used, so an enum CameraMode with FIRST_PERSON gets
        // "config.enum.cameramode.first_person".
        return "config.enum." + type.getSimpleName().toLowerCase(Locale.ROOT) + "." + constant.name().toLowerCase(Locale.ROOT);
    }

    private E byName(String name) {
        // " first_person " matches FIRST_PERSON; no match gives null, which both the codec and
        // parse turn into an error.
        return constants.stream().filter(constant -> constant.name().equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    @Override
    public Codec<E> codec() {
        return codec;
    }

    @Override
    public ValidationResult<E> parse(String text) {
        E constant = byName(text);
        // The message lists the constants as declared, e.g. "[FIRST_PERSON, THIRD_PERSON]", not in
        // the lowercase form format writes.
        return constant != null ? ValidationResult.ok(constant)
                : ValidationResult.error(Component.translatableWithFallback("config.coolcatlib.error.enum", "Not one of %s", Arrays.toString(type.getEnumConstants())));
    }

    @Override
    public String format(E value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /** {@code FIRST_PERSON} → {@code First person}. */
    static String words(String name) {
        // "FIRST_PERSON" becomes "first person", then only its first letter is raised.
        String spaced = name.toLowerCase(Locale.ROOT).replace('_', ' ');
        return spaced.isEmpty() ? spaced : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }
}
