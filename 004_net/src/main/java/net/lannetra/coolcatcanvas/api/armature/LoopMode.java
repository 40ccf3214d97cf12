package net.lannetra.coolcatcanvas.api.armature;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * How an armature plays a clip, across time.
 */
public enum LoopMode {
    /** Plays once. */
    ONCE,
    /** Repeats from the clip's start. */
    LOOP,
    /** Plays once, then holds its last frame. */
    HOLD,
    /** Plays forward and then backward. */
    PING_PONG;

    /** Looks up a loop mode by name (several aliases accepted), or {@code null}. */
    @Nullable
    public static LoopMode byName(String name) {
        // Matching ignores case under Locale.ROOT, so it does not depend on the system locale, and
        // a null name throws. "false" and "true" let boolean-style loop flags parse as ONCE and
        // LOOP.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "once", "false", "play_once" -> ONCE;
            case "loop", "true", "repeat" -> LOOP;
            case "hold", "hold_on_last_frame" -> HOLD;
            case "ping_pong", "pingpong", "bounce" -> PING_PONG;
            default -> null;
        };
    }
}
