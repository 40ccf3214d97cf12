/*
 * Applies VFX payloads received from the server on the client: a shake payload is clamped and
 * queued as a camera shake, and a rift payload opens or closes a rift by its id.
 */
package net.lannetra.coolcatcanvas.internal.client.vfx;

import net.lannetra.coolcatcanvas.api.client.camera.CameraShake;
import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.internal.vfx.RiftPayload;
import net.lannetra.coolcatcanvas.internal.vfx.ShakePayload;
import net.minecraft.util.Mth;

/** Client-side handlers for the VFX payloads. */
public final class VfxClientPackets {
    private VfxClientPackets() {
    }

    public static void shake(ShakePayload p) {
        // Bounds the duration to 1..600 ticks and the amplitude to 0..12 degrees; for example, 900
        // ticks becomes 600 and a negative angle becomes 0.
        int ticks = Mth.clamp(p.ticks(), 1, 600);
        float degrees = Mth.clamp(p.degrees(), 0f, 12f);
        // intensity 1; the shake is positional only when a radius is given
        CameraShake.add(new CameraShake.Shake(Curve.of(degrees, 0f), ticks, 1f,
                p.radius() > 0f ? p.origin() : null, p.radius()));
    }

    public static void rift(RiftPayload p) {
        if (p.open()) RiftManager.openNamed(p.id(), p.spec(), p.position(), p.openTicks());
        else RiftManager.close(p.id());
    }
}
