// Stand-in for the game's ExtraCodecs (net.minecraft.util): only what CoolCatLib calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

public final class ExtraCodecs {
    /** An opaque colour written as {@code "#RRGGBB"}. */
    public static final Codec<Integer> STRING_RGB_COLOR = Codec.STRING.comapFlatMap(text -> {
        if (!text.startsWith("#") || text.length() != 7) return DataResult.error(() -> "Not a colour: " + text);
        try {
            return DataResult.success(0xFF000000 | Integer.parseInt(text.substring(1), 16));
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "Not a colour: " + text);
        }
    }, color -> String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));

    private ExtraCodecs() {
    }
}
