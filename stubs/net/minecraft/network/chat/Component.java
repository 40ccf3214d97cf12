// Stand-in for the game's chat Component (net.minecraft.network.chat): only what CoolCatLib calls.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** The text as shown, with translations resolved through the stand-in language (the key or its fallback). */
    String getString();

    ComponentContents getContents();

    Style getStyle();

    /** An editable copy of this text, its siblings included. */
    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
