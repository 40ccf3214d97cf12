/*
 * Checks two things after the example host starts. The server player must be able to receive each
 * of the nine listed payload types. CameraZoomManager's current value must move within three ticks
 * of a new target being set, which shows the client managers are ticked.
 */
package net.lannetra.coolcatcanvas.internal.core;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.armature.ArmatureCommandPayload;
import net.lannetra.coolcatcanvas.internal.bossbar.BossBarStylePayload;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraZoomManager;
import net.lannetra.coolcatcanvas.internal.cutscene.CutscenePayload;
import net.lannetra.coolcatcanvas.internal.effect.ScreenEffectPayload;
import net.lannetra.coolcatcanvas.internal.sky.SkyboxPayload;
import net.lannetra.coolcatcanvas.internal.sound.SoundFilterPayload;
import net.lannetra.coolcatcanvas.internal.vfx.RiftPayload;
import net.lannetra.coolcatcanvas.internal.vfx.ShakePayload;
import net.lannetra.coolcatcanvas.internal.vfx.VfxPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.example.ExampleHost;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;

class CanvasStartTest {

    @Test
    void theStartRegistersEveryNetworkAndTicksTheClientManagers() {
        ExampleHost host = ExampleHost.start(null);
        for (CustomPacketPayload.Type<?> type : List.of(ScreenEffectPayload.TYPE, SkyboxPayload.TYPE, VfxPayload.TYPE,
                ShakePayload.TYPE, RiftPayload.TYPE, CutscenePayload.TYPE, ArmatureCommandPayload.TYPE,
                BossBarStylePayload.TYPE, SoundFilterPayload.TYPE)) {
            // The message is the payload's id, so a failure names the type that was missing.
            assertTrue(Network.canPlayerReceive(host.serverPlayer, type), type.id().toString());
        }

        float before = CameraZoomManager.current();
        // The target is set one above the present value.
        CameraZoomManager.set(before + 1F);
        host.tick(3);
        // Only movement is checked, not that the target was reached.
        assertNotEquals(before, CameraZoomManager.current());
        // Resets the target and gives the zoom 40 ticks to move back.
        CameraZoomManager.set(before);
        host.tick(40);
    }

}
