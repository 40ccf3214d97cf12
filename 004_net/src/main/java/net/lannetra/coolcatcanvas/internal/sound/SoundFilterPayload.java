/*
 * Carries one sound filter update, keyed by id, and defines how it is written to and read from the
 * buffer. Write emits the id, the clear flag, then the four filter floats only when clear is
 * false, and fadeTicks last. Read mirrors that order exactly.
 */
package net.lannetra.coolcatcanvas.internal.sound;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SoundFilterPayload(class_2960 id, boolean clear, float gain, float gainHF,
                                 float distortion, float reverb, int fadeTicks) implements class_8710 {
    public static final class_8710.class_9154<SoundFilterPayload> TYPE = new class_8710.class_9154<>(CoolCatCanvas.rl("sound_filter"));
    public static final class_9139<class_9129, SoundFilterPayload> STREAM_CODEC = class_9139.method_56437(
            (buf, payload) -> write(buf, payload), SoundFilterPayload::read
    );

    private static void write(class_9129 buf, SoundFilterPayload payload) {
        class_2960.field_48267.encode(buf, payload.id);
        buf.method_52964(payload.clear);
        // A clear payload puts only the id, the flag and fadeTicks on the wire.
        if (!payload.clear) {
            buf.method_52941(payload.gain);
            buf.method_52941(payload.gainHF);
            buf.method_52941(payload.distortion);
            buf.method_52941(payload.reverb);
        }
        // fadeTicks comes last in both branches, so read takes it after the optional floats.
        buf.method_10804(payload.fadeTicks);
    }

    private static SoundFilterPayload read(class_9129 buf) {
        class_2960 id = class_2960.field_48267.decode(buf);
        // A decoded clear payload always gets gain and gainHF 1 and distortion and reverb 0,
        // whatever the sender's record held. For example, a clear sent with gain 0.5 arrives with
        // gain 1.
        if (buf.readBoolean()) {
            return new SoundFilterPayload(id, true, 1f, 1f, 0f, 0f, buf.method_10816());
        }
        // Java evaluates arguments left to right, so the floats are read back in the order write
        // emitted them: gain, gainHF, distortion, reverb.
        return new SoundFilterPayload(id, false, buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.method_10816());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
