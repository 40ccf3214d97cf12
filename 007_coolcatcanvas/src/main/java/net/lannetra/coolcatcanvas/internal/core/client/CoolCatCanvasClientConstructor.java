/*
 * When the client mod is constructed, this sets up the screen-effect, visual-effect, rift and
 * armature systems once. It then registers one end-of-tick listener that advances camera shake,
 * rifts and sound filters on every client tick.
 */
package net.lannetra.coolcatcanvas.internal.core.client;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureClient;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraShakeManager;
import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectsClient;
import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterManager;
import net.lannetra.coolcatcanvas.internal.client.vfx.RiftManager;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.lannetra.coolcatcore.api.core.ClientModConstructor;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;

public final class CoolCatCanvasClientConstructor implements ClientModConstructor {
    @Override
    public void onConstructMod() {
        ScreenEffectsClient.init();

        VfxManager.init();
        RiftManager.init();
        ArmatureClient.init();

        // Runs after each client tick, in a fixed order: camera shake first and sound filters
        // last.
        ClientTickEvents.END.register(mc -> {
            CameraShakeManager.tick(mc);
            RiftManager.tick(mc);
            SoundFilterManager.tick(mc);
        });
    }
}
