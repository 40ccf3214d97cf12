// Stand-in for the game's MutableComponent (net.minecraft.network.chat): a text or translation with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formatting = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    /** Adds the given colors and styles to this text (the stand-in keeps them; the plain string is unchanged). */
    public MutableComponent withStyle(ChatFormatting... formats) {
        formatting.addAll(List.of(formats));
        return this;
    }

    @Override
    public ComponentContents getContents() {
        return text != null ? PlainTextContents.create(text) : new TranslatableContents(key);
    }

    /** The style: the last color format given to this text. */
    @Override
    public Style getStyle() {
        // Only the last color reaches the style here; bold, italic and other formats stay in the
        // list but are left out, unlike the game.
        TextColor color = null;
        for (ChatFormatting format : formatting) {
            if (format.isColor()) color = TextColor.fromLegacyFormat(format);
        }
        return new Style(color);
    }

    public List<ChatFormatting> getFormatting() {
        return formatting;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, fallback, args);
        copy.siblings.addAll(siblings);
        copy.formatting.addAll(formatting);
        return copy;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else {
            // No language is consulted here: the fallback, else the key, is the format, and
            // String.format stands in for the game's substitution.
            String format = fallback != null ? fallback : key;
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
            }
            try {
                out.append(args.length == 0 ? format : String.format(format, shown));
            } catch (java.util.IllegalFormatException e) {
                out.append(format);
            }
        }
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
