package net.lannetra.coolcatcanvas.internal.vfx;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_243;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ShakePayload(class_243 origin, float radius, float degrees, int ticks) implements class_8710 {
    public static final class_8710.class_9154<ShakePayload> TYPE = new class_8710.class_9154<>(CoolCatCanvas.rl("shake"));
    public static final class_9139<class_9129, ShakePayload> STREAM_CODEC = class_9139.method_56437(ShakePayload::write, ShakePayload::read);

    private static void write(class_9129 buf, ShakePayload payload) {
        buf.method_52940(payload.origin.field_1352);
        buf.method_52940(payload.origin.field_1351);
        buf.method_52940(payload.origin.field_1350);
        buf.method_52941(payload.radius);
        buf.method_52941(payload.degrees);
        buf.method_10804(payload.ticks);
    }

    private static ShakePayload read(class_9129 buf) {
        return new ShakePayload(new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(), buf.readFloat(), buf.method_10816());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
