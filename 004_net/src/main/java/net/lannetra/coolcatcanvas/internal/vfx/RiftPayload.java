/*
 * Carries a rift's open or closed state to clients. write and read must agree field by field: both
 * start with the open flag and the id, and only an open rift adds spec, the three position
 * coordinates and openTicks.
 */
package net.lannetra.coolcatcanvas.internal.vfx;

import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RiftPayload(boolean open, UUID id, class_2960 spec, class_243 position, int openTicks) implements class_8710 {

    public static final class_8710.class_9154<RiftPayload> TYPE = new class_8710.class_9154<>(CoolCatCanvas.rl("rift"));
    public static final class_9139<class_9129, RiftPayload> STREAM_CODEC = class_9139.method_56437(RiftPayload::write, RiftPayload::read);

    private static void write(class_9129 buf, RiftPayload payload) {
        buf.method_52964(payload.open);
        class_4844.field_48453.encode(buf, payload.id);
        if (payload.open) {
            class_2960.field_48267.encode(buf, payload.spec);
            buf.method_52940(payload.position.field_1352);
            buf.method_52940(payload.position.field_1351);
            buf.method_52940(payload.position.field_1350);
            // Shifted by one so that -1 still fits in a var int
            buf.method_10804(payload.openTicks + 1);
        }
    }

    private static RiftPayload read(class_9129 buf) {
        boolean open = buf.readBoolean();
        UUID id = class_4844.field_48453.decode(buf);
        // A closed payload sends nothing after the id, so read fills the missing fields with fixed
        // placeholders: the rl("rift") name, class_243.field_1353 and -1 ticks.
        if (!open) return new RiftPayload(false, id, CoolCatCanvas.rl("rift"), class_243.field_1353, -1);
        // Java evaluates arguments left to right, so the decode, the three readDouble calls and
        // the var int run in the order write emitted them. The one-tick shift is undone here: a
        // written 0 comes back as -1, and 21 as 20.
        return new RiftPayload(true, id, class_2960.field_48267.decode(buf),
                new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.method_10816() - 1);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
