/*
 * Checks that a skybox drawn from its definition file shows its layers at their sky stages and
 * hides the vanilla sky elements it names. The helpers clear the device's draw list, draw one
 * frame, and then pick out draws labelled for the skybox and the vanilla elements drawn. The
 * second test covers fades over a duration and what happens when an id is registered a second
 * time.
 */
package net.lannetra.coolcatcanvas.api.client.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.lannetra.example.ExampleHost;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class SkyboxTest {
    /**
     * Used both as the skybox id and as the location of its definition.
     */
    private static final ResourceLocation NIGHT = ResourceLocation.fromNamespaceAndPath("canvas_test", "night");

    private static List<RenderPass.Draw> skyDraws(ExampleHost host, ResourceLocation id) {
        // Clearing first leaves only this frame's draws to count.
        RenderSystem.getDevice().clearDraws();
        host.frame();
        // Skybox draws carry the label "Skybox " followed by the id.
        return RenderSystem.getDevice().draws().stream().filter(draw -> draw.label().equals("Skybox " + id)).toList();
    }

    private static List<VanillaSky> vanilla(ExampleHost host) {
        return host.minecraft.levelRenderer.getSkyRenderer().drawn().stream().map(SkyRenderer.Element::element).toList();
    }

    @Test
    void aSkyboxFromItsFileIsDrawnAtItsStagesOverTheVanillaSkyItHides() {
        ExampleHost host = ExampleHost.start(null);
        Skybox skybox = Skyboxes.register(NIGHT, NIGHT);
        // The definition read from the file has two layers.
        assertEquals(2, skybox.definition().layers().size());
        // A registered skybox draws nothing until it is enabled, and the stars are still shown.
        assertTrue(skyDraws(host, NIGHT).isEmpty());
        assertTrue(vanilla(host).contains(VanillaSky.STARS));

        skybox.enable();
        List<RenderPass.Draw> draws = skyDraws(host, NIGHT);
        // One draw per layer.
        assertEquals(2, draws.size());
        // Behind the celestials first: the nebula, additive, at half alpha; then the clouds above them.
        assertEquals(SkyBlend.ADDITIVE.function(), draws.get(0).pipeline().getColorTargetState().blendFunction());
        // The top byte of the packed colour is alpha, so 128 is half; the unsigned shift keeps it
        // from coming out negative.
        assertEquals(128, draws.get(0).vertices().getFirst().color >>> 24);
        // Twenty-four vertices, as for a cube of six four-cornered faces.
        assertEquals(24, draws.get(1).vertices().size());
        // Enabling hides the stars but leaves the sun, which the definition does not hide.
        assertFalse(vanilla(host).contains(VanillaSky.STARS));
        assertTrue(vanilla(host).contains(VanillaSky.SUN));

        Skyboxes.disableAllInstantly();
        assertTrue(skyDraws(host, NIGHT).isEmpty());
        // Once disabled, the vanilla elements it hid come back.
        assertTrue(vanilla(host).contains(VanillaSky.MOON));
        // Unregistering an id that is present returns true.
        assertTrue(Skyboxes.unregister(NIGHT));
    }

    @Test
    void blendsTweenAndARegistrationReplacesTheOldOne() {
        ExampleHost.start(null);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("canvas_test", "code");
        // A definition built in code with one alpha layer above the celestials, hiding only the
        // sun.
        SkyboxDefinition definition = new SkyboxDefinition(List.of(new SkyboxDefinition.Layer(
                ResourceLocation.fromNamespaceAndPath("canvas_test", "textures/sky/plain.png"),
                SkyLayerStage.ABOVE_CELESTIALS, SkyBlend.ALPHA, 1f)), List.of(VanillaSky.SUN));
        Skybox first = Skyboxes.register(id, definition);
        // Enabling over 200 leaves the blend below full at once, so the fade has only begun.
        first.enable(200);
        assertTrue(first.isEnabled());
        assertTrue(first.blend() < 1f);

        Skybox second = Skyboxes.register(id, definition);
        // Registering the same id again disables the old skybox and drops its blend to zero, and
        // the lookup then finds the new one.
        assertFalse(first.isEnabled());
        assertEquals(0f, first.blend());
        assertEquals(second, Skyboxes.get(id).orElseThrow());

        second.enable();
        // Enabling with no duration jumps the blend straight to full.
        assertEquals(1f, second.blend());
        second.disable(200);
        // Disabling over a duration clears the enabled flag at once, while the blend still fades
        // down from above zero.
        assertFalse(second.isEnabled());
        assertTrue(second.blend() > 0f);
        assertTrue(Skyboxes.unregister(id));
        // A second unregister of the same id finds nothing and returns false.
        assertFalse(Skyboxes.unregister(id));
        assertTrue(Skyboxes.get(id).isEmpty());
    }
}
