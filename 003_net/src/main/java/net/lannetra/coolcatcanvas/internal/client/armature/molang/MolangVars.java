package net.lannetra.coolcatcanvas.internal.client.armature.molang;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Molang names: one spelling per name, and the slot each variable or temp reads and writes.
 *
 * <p>Names fold to lowercase and the short prefixes are spelled out ({@code q.} is
 * {@code query.}, {@code v.} is {@code variable.}, {@code t.} is {@code temp.},
 * {@code c.} is {@code context.}). A name without a prefix is a variable, so
 * {@code speed}, {@code v.speed} and {@code variable.speed} share one slot.
 */
public final class MolangVars {
    private static final Map<String, Integer> SLOTS = new HashMap<>();

    private MolangVars() {
    }

    /** The name in lowercase with its prefix spelled out. */
    public static String normalize(String name) {
        String lower = name.trim().toLowerCase(Locale.ROOT);
        int dot = lower.indexOf('.');
        if (dot < 0) return lower;
        String prefix = switch (lower.substring(0, dot)) {
            case "q" -> "query";
            case "v" -> "variable";
            case "t" -> "temp";
            case "c" -> "context";
            default -> null;
        };
        return prefix == null ? lower : prefix + lower.substring(dot);
    }

    /** The slot for a name, given out the first time the name is seen. */
    public static synchronized int slot(String name) {
        return SLOTS.computeIfAbsent(key(name), key -> SLOTS.size());
    }

    /** The slot for a name, or -1 when no slot was given out for it. */
    public static synchronized int existing(String name) {
        Integer slot = SLOTS.get(key(name));
        return slot == null ? -1 : slot;
    }

    private static String key(String name) {
        String normal = normalize(name);
        return normal.indexOf('.') < 0 ? "variable." + normal : normal;
    }
}
