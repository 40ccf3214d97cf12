/*
 * Checks post-processing screen effects. ScreenEffectPayload starts or stops an effect from the
 * server. A running effect's pass runs once per frame, and each run is appended to the post
 * chain's processed list. Uniforms are set directly or bound to per-frame values, and a zero
 * strength skips the pass. Pass counts are compared with a baseline taken before the frames, since
 * the list carries runs from earlier frames.
 */
package net.lannetra.coolcatcanvas.api.client.effect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.effect.ScreenEffectPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ScreenEffectTest {
    private static final ResourceLocation RIPPLE = ResourceLocation.fromNamespaceAndPath("canvas_test", "ripple");
    private static final ResourceLocation TINT = ResourceLocation.fromNamespaceAndPath("canvas_test", "tint");

    private static List<PostChain.Pass> passes(ExampleHost host, ResourceLocation shader) {
        // Each run of the shader's pass adds one entry here, so counts before and after frames
        // show how many times it ran.
        return host.minecraft.getShaderManager().getPostChain(shader, LevelTargetBundle.MAIN_TARGETS).processed();
    }

    @Test
    void serverStartsAnEffectWhosePassRunsEachFrameUntilStopped() {
        ExampleHost host = ExampleHost.start(null);
        // The last argument false starts the effect.
        Network.sendToPlayer(host.serverPlayer, new ScreenEffectPayload(RIPPLE, ScreenEffectScope.SCREEN, false));
        host.tick(1);
        int before = passes(host, RIPPLE).size();
        host.frame();
        host.frame();
        // Two frames add exactly two passes.
        assertEquals(before + 2, passes(host, RIPPLE).size());
        // A SCREEN-scoped effect draws into the main render target.
        assertEquals(host.minecraft.getMainRenderTarget(), passes(host, RIPPLE).getLast().target());

        // The same payload with true stops the effect. After one tick, further frames add no
        // passes.
        Network.sendToPlayer(host.serverPlayer, new ScreenEffectPayload(RIPPLE, ScreenEffectScope.SCREEN, true));
        host.tick(1);
        host.frame();
        assertEquals(before + 2, passes(host, RIPPLE).size());
    }

    @Test
    void uniformsFollowTheirBindingsAndAZeroStrengthSkipsThePass() {
        ExampleHost host = ExampleHost.start(null);
        ScreenEffect effect = ScreenEffect.start(TINT, ScreenEffectScope.WORLD);
        effect.uniform("Age").bind(context -> context.age());
        // The ARGB colour is sent as normalised RGBA: 0x33/255, 0x66/255, 0x99/255 and alpha 1.
        effect.uniform("Color").setColor(0xFF336699);
        effect.uniform("Size").bind((context, out) -> {
            out[0] = context.width();
            out[1] = context.height();
        });
        host.tick(3);
        host.frame();
        PostChain.Pass pass = passes(host, TINT).getLast();
        // The bound age uniform holds one more than the age read back here after the frame.
        assertArrayEquals(new float[] {effect.age() + 1f}, pass.uniforms().get("Age"));
        assertArrayEquals(new float[] {0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1f}, pass.uniforms().get("Color"));
        // The size binding writes the render width, which is 1280 here.
        assertEquals(1280f, pass.uniforms().get("Size")[0]);

        int count = passes(host, TINT).size();
        // Strength stays 0 until the age passes 100, so the pass is skipped and the count does not
        // change.
        effect.strength(context -> context.age() > 100 ? 1f : 0f);
        host.frame();
        assertEquals(count, passes(host, TINT).size());
        assertEquals(0f, effect.strength());

        // Starting the same shader in the same scope replaces the running effect.
        ScreenEffect again = ScreenEffect.start(TINT, ScreenEffectScope.WORLD);
        assertFalse(effect.isActive());
        host.frame();
        // The replacement effect is active and draws one pass in the next frame.
        assertEquals(count + 1, passes(host, TINT).size());
        // Stopping it keeps the shared client free of a running effect.
        again.stop();
    }
}
