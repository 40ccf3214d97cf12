package net.lannetra.coolcatcanvas.internal.client.vfx;

import net.lannetra.coolcatcanvas.api.client.camera.CameraShake;
import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.internal.vfx.RiftPayload;
import net.lannetra.coolcatcanvas.internal.vfx.ShakePayload;

/** Client-side dispatch for the VFX packets (see {@link net.lannetra.coolcatcanvas.internal.vfx.VfxNetwork}). */
public final class VfxClientPackets {
    private VfxClientPackets() {}

    /** One-shot camera shake: intensity decays linearly over the ticks (clamped here). */
    public static void shake(ShakePayload payload) {
        // Server values are clamped: duration to 1..600 ticks and amplitude to 0..12 degrees.
        int ticks = Math.clamp(payload.ticks(), 1, 600);
        float degrees = Math.clamp(payload.degrees(), 0.0F, 12.0F);
        // The curve from the full amplitude down to 0 gives the linear decay. A radius of zero or
        // less passes no origin, but the radius itself is still forwarded.
        CameraShake.add(new CameraShake.Shake(
                Curve.of(degrees, 0.0F), ticks, 1.0F,
                payload.radius() > 0.0F ? payload.origin() : null, payload.radius()));
    }

    /** Opens a rift under its id over its open ticks, or closes the rift with that id. */
    public static void rift(RiftPayload payload) {
        if (payload.open()) {
            RiftManager.openNamed(payload.id(), payload.spec(), payload.position(), payload.openTicks());
        } else {
            RiftManager.close(payload.id());
        }
    }
}
