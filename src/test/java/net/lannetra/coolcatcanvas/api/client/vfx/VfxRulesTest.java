/*
 * Checks the building blocks of visual effects: curves, named easings, particle motion and colour,
 * and the order in which a layer's quads are drawn. A curve is sampled over 0 to 1, and values
 * outside that are clamped. Particles are spawned, moved a tick and drawn, then read back from the
 * draw whose Sampler0 texture label matches their texture. The last test registers an effect
 * callback for one frame and compares where its two blend modes fall in the draw list.
 */
package net.lannetra.coolcatcanvas.api.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.api.utils.Easings;
import net.lannetra.example.ExampleHost;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class VfxRulesTest {
    /**
     * Picks the draws whose first sampler is labelled with this texture's id, that is those of one
     * effect texture.
     */
    private static List<RenderPass.Draw> draws(ResourceLocation texture) {
        return RenderSystem.getDevice().draws().stream()
                .filter(draw -> draw.textures().containsKey("Sampler0")
                        && draw.textures().get("Sampler0").label().equals(texture.toString())).toList();
    }

    @Test
    void aCurveEasesUpToItsMiddleAndDownToItsEnd() {
        Curve fade = Curve.FADE;
        assertEquals(0F, fade.at(0F));
        assertEquals(1F, fade.at(0.5F));
        assertEquals(0F, fade.at(1F), 1e-6);
        // A quarter of the way sits halfway through the rise, which follows EXPO_OUT.
        assertEquals(Easing.EXPO_OUT.apply(0.5F), fade.at(0.25F), 1e-6);
        // Three quarters sits halfway through the fall, which mirrors SINE_IN_OUT.
        assertEquals(1F - Easing.SINE_IN_OUT.apply(0.5F), fade.at(0.75F), 1e-6);
        // Inputs past the end clamp to the end value.
        assertEquals(0F, fade.at(3F), 1e-6);
        // The middle value 2 of the three points, doubled by the scale, gives 4.
        assertEquals(4F, Curve.of(1F, 2F, 3F).scaled(2F).at(0.5F));
    }

    @Test
    void everyNamedEasingRunsFromZeroToOneAndClampsOutsideIt() {
        for (String name : Easings.names()) {
            Easing easing = Easings.byName(name);
            assertEquals(0F, easing.apply(0F), 1e-5, name);
            assertEquals(1F, easing.apply(1F), 1e-5, name);
            // Clamping 7 down gives the same value as the curve's end.
            assertEquals(easing.apply(1F), easing.applyClamped(7F), name);
            // Each name maps to an easing and back again.
            assertEquals(name, Easings.nameOf(easing));
        }
        // BACK_OUT overshoots past 1 before it settles.
        assertTrue(Easing.BACK_OUT.apply(0.6F) > 1F);
        // STEP stays at zero until its input reaches the end.
        assertEquals(0F, Easing.STEP.apply(0.99F));
        // SMOOTH is symmetric, so it passes 0.5 at its midpoint.
        assertEquals(0.5F, Easing.SMOOTH.apply(0.5F));
    }

    @Test
    void particlesFallSlowAndShiftHueTheShortWayUntilTheirLifetimeEnds() {
        ExampleHost host = ExampleHost.start(null);
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("vfx_test", "mote.png");
        ParticleSpec spec = new ParticleSpec(VfxMaterial.alpha(texture), 3, 3, Curve.constant(0.1F), Curve.ONE,
                0xFF0000, 0x0000FF, Easing.LINEAR, 0.04F, 0.5F, Curve.ZERO, false, ParticleSpec.Shape.SPRITE, 1F);
        // Motes other tests' rifts left behind would die off during this one's ticks.
        WorldParticles.clear();
        // Spawned at (2, 1.62, 0), moving 0.4 along x.
        WorldParticles.spawn(spec, new Vec3(2, 1.62, 0), new Vec3(0.4, 0, 0));
        assertEquals(1, WorldParticles.count());

        host.tick(1);
        host.frame();
        // Gravity first, then drag: the speed is (0.4, -0.04) * 0.5, moved once from where it was spawned.
        List<BufferBuilder.Vertex> quad = draws(texture).getFirst().vertices();
        Vec3 eye = host.minecraft.gameRenderer.getMainCamera().getPosition();
        // Corners 0 and 2 are opposite, so their mean is the quad's centre, at 2 + 0.2 along x.
        assertEquals(2.2 - eye.x, (quad.get(0).x + quad.get(2).x) / 2, 1e-4);
        assertEquals(1.62 - 0.02 - eye.y, (quad.get(0).y + quad.get(2).y) / 2, 1e-4);
        // Two thirds of the way from red to blue, through magenta rather than green.
        int rgb = quad.get(0).color & 0xFFFFFF;
        // Red is at hue 0 and blue at 240; the short way runs backward 120 degrees through
        // magenta, so two thirds along leaves strong red and blue and almost no green.
        assertTrue((rgb >> 8 & 0xFF) < 8 && (rgb >> 16) > 0x40 && (rgb & 0xFF) > 0x40, Integer.toHexString(rgb));

        host.tick(2);
        // After three ticks in all, the mote has outlived its lifetime and is removed.
        assertEquals(0, WorldParticles.count());
    }

    @Test
    void withinALayerCoveringQuadsDrawBeforeLightAddingOnes() {
        ExampleHost host = ExampleHost.start(null);
        ResourceLocation glow = ResourceLocation.fromNamespaceAndPath("vfx_test", "glow.png");
        ResourceLocation smoke = ResourceLocation.fromNamespaceAndPath("vfx_test", "smoke.png");
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("vfx_test", "layers");
        // The additive glow is asked for before the alpha smoke, the reverse of the draw order
        // checked below.
        WorldVfx.register(id, frame -> {
            frame.draw(VfxMaterial.additive(glow)).billboard(new Vec3(4, 1, 0), 0.5F, 0xFFFFFFFF);
            frame.draw(VfxMaterial.alpha(smoke)).billboard(new Vec3(4, 1, 0), 0.5F, 0x80FFFFFF);
        });
        host.frame();
        // Unregistering right after the frame keeps the effect out of other tests' frames.
        WorldVfx.unregister(id);
        List<RenderPass.Draw> draws = RenderSystem.getDevice().draws();
        RenderPass.Draw first = draws(smoke).getFirst();
        RenderPass.Draw second = draws(glow).getFirst();
        // The smoke, which covers, is drawn before the glow, which adds light, even though it was
        // asked for second.
        assertTrue(draws.indexOf(first) < draws.indexOf(second));
        assertEquals(VfxBlend.ALPHA.function(), first.pipeline().getColorTargetState().blendFunction());
        assertEquals(VfxBlend.ADDITIVE.function(), second.pipeline().getColorTargetState().blendFunction());
    }
}
