/*
 * Sends a named visual effect and its parameters to clients. write flattens VfxParams into three
 * position doubles, a float offset to the target, a 24-bit color and a float scale, and read
 * rebuilds a VfxParams from the same fields in the same order.
 */
package net.lannetra.coolcatcanvas.internal.vfx;

import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record VfxPayload(class_2960 effect, VfxParams params) implements class_8710 {
    public static final class_8710.class_9154<VfxPayload> TYPE = new class_8710.class_9154<>(CoolCatCanvas.rl("vfx"));
    public static final class_9139<class_9129, VfxPayload> STREAM_CODEC = class_9139.method_56437(VfxPayload::write, VfxPayload::read);

    private static void write(class_9129 buf, VfxPayload payload) {
        class_2960.field_48267.encode(buf, payload.effect);
        VfxParams params = payload.params;
        buf.method_52940(params.position().field_1352);
        buf.method_52940(params.position().field_1351);
        buf.method_52940(params.position().field_1350);
        // Target is sent as a float offset from the position
        buf.method_52941((float) (params.target().field_1352 - params.position().field_1352));
        buf.method_52941((float) (params.target().field_1351 - params.position().field_1351));
        buf.method_52941((float) (params.target().field_1350 - params.position().field_1350));
        // Only the low 24 bits of color are kept, and read takes them back with
        // readUnsignedMedium, so any top byte is dropped: 0xFF112233 arrives as 0x112233.
        buf.method_53000(params.color() & 0xFFFFFF);
        buf.method_52941(params.scale());
    }

    private static VfxPayload read(class_9129 buf) {
        class_2960 effect = class_2960.field_48267.decode(buf);
        class_243 position = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // target is rebuilt from position and the three float offsets, so it keeps only float
        // precision relative to position, not full double precision.
        class_243 target = position.method_1031(buf.readFloat(), buf.readFloat(), buf.readFloat());
        int color = buf.readUnsignedMedium();
        float scale = buf.readFloat();
        return new VfxPayload(effect, new VfxParams(position, target, color, scale));
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
