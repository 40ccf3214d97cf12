/*
 * On mod construction, sets up each feature's common-side wiring by calling its init once, in this
 * fixed sequence.
 */
package net.lannetra.coolcatcanvas.internal.core;

import net.lannetra.coolcatcanvas.internal.armature.ArmatureNetwork;
import net.lannetra.coolcatcanvas.internal.bossbar.BossBarNetwork;
import net.lannetra.coolcatcanvas.internal.bossbar.EntityBossBars;
import net.lannetra.coolcatcanvas.internal.cutscene.CutsceneNetwork;
import net.lannetra.coolcatcanvas.internal.effect.ScreenEffectNetwork;
import net.lannetra.coolcatcanvas.internal.sky.SkyboxNetwork;
import net.lannetra.coolcatcanvas.internal.sound.SoundFilterNetwork;
import net.lannetra.coolcatcanvas.internal.vfx.VfxNetwork;
import net.lannetra.coolcatcore.api.core.ModConstructor;

public final class CoolCatCanvasConstructor implements ModConstructor {
    @Override
    public void onConstructMod() {
        // Each init registers packet types or event hooks. CutsceneNetwork.init, for example,
        // registers its payloads plus player-leave and server-tick listeners, so any of its
        // packets can only be handled after this has run.
        ScreenEffectNetwork.init();
        SkyboxNetwork.init();
        VfxNetwork.init();
        SoundFilterNetwork.init();
        CutsceneNetwork.init();
        ArmatureNetwork.init();
        BossBarNetwork.init();
        EntityBossBars.init();
    }
}
