/*
 * Sets up client armature support in one call: registers the armature item renderer's codec under
 * its type, clears every armature instance whenever the client player leaves, then initialises
 * armature effects and the vanilla armatures.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureItemRenderer;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.internal.mixin.client.SpecialModelRenderersAccessor;

public final class ArmatureClient {
    private ArmatureClient() {
    }

    public static void init() {
        SpecialModelRenderersAccessor.coolcatlib$idMapper().put(ArmatureItemRenderer.TYPE, ArmatureItemRenderer.Unbaked.MAP_CODEC);
        ClientPlayerEvents.LEAVE.register((ClientPlayerEvents.Leave) player -> ArmatureInstances.clear());
        ArmatureVfx.init();
        VanillaArmatures.init();
    }
}
