// Stand-in for the game's FormattedCharSequence (net.minecraft.util): a line of text in visual order, as the font lays it out.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The characters in order (the stand-in font and GUI read them as plain text). */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
