/*
 * Runs the client-side setup when the mod is constructed. It starts the theme effects, installs a
 * fallback set of config screens and initialises the client feature managers. It then registers
 * one end-of-tick listener that drives the camera, rift and sound managers on every client tick.
 */
package net.lannetra.coolcatcanvas.internal.core.client;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureClient;
import net.lannetra.coolcatcanvas.internal.client.bossbar.BossBarClient;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraShakeManager;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraZoomManager;
import net.lannetra.coolcatcanvas.internal.client.config.BuiltInConfigScreens;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneManager;
import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectsClient;
import net.lannetra.coolcatcanvas.internal.client.gui.style.ThemeEffects;
import net.lannetra.coolcatcanvas.internal.client.sound.SoundFilterManager;
import net.lannetra.coolcatcanvas.internal.client.vfx.RiftManager;
import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.lannetra.coolcatcore.api.config.client.ConfigScreens;
import net.lannetra.coolcatcore.api.core.ClientModConstructor;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;

public final class CoolCatCanvasClientConstructor implements ClientModConstructor {

    @Override
    public void onConstructMod() {
        ThemeEffects.init();
        // BuiltInConfigScreens becomes the fallback that ConfigScreens is given, set once here
        // during construction.
        ConfigScreens.setFallback(new BuiltInConfigScreens());

        ScreenEffectsClient.init();
        VfxManager.init();
        // CutsceneManager also receives cutscene packets through the clientbound handler that
        // CutsceneNetwork.init registers on the common side.
        CutsceneManager.init();
        RiftManager.init();
        ArmatureClient.init();

        BossBarClient.init();

        // The listener runs at the end of each client tick and calls the four managers in this
        // fixed order. RiftManager is both initialised above and ticked here.
        ClientTickEvents.END.register(minecraft -> {
            CameraShakeManager.tick(minecraft);
            CameraZoomManager.tick(minecraft);
            RiftManager.tick(minecraft);
            SoundFilterManager.tick(minecraft);
        });
    }

}
