/*
 * Registers a client effect under BURST that spawns a flash, plays it from the server and checks
 * the quad drawn each frame. The quad's size must follow the curve, its alpha must fall off with
 * the square of its life, its colour must carry the params' RGB, and it must vanish once its four
 * ticks run out. drawn finds the flash's vertices by the texture bound to Sampler0.
 */
package net.lannetra.coolcatcanvas.api.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxEffects;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldVfx;
import net.lannetra.example.ExampleHost;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class VfxControlTest {
    private static final ResourceLocation BURST = ResourceLocation.fromNamespaceAndPath("vfx_test", "burst");
    /**
     * Additive material on the STAR texture, so drawn(VfxMaterial.STAR) picks out this flash's
     * quads.
     */
    private static final VfxMaterial MATERIAL = VfxMaterial.additive(VfxMaterial.STAR);

    /** The quads drawn this frame with the material's texture. */
    static List<BufferBuilder.Vertex> drawn(ResourceLocation texture) {
        // Keeps draws whose Sampler0 texture label is the texture id's string, and joins their
        // vertices in draw order.
        return RenderSystem.getDevice().draws().stream()
                .filter(draw -> draw.textures().containsKey("Sampler0")
                        && draw.textures().get("Sampler0").label().equals(texture.toString()))
                .map(RenderPass.Draw::vertices).flatMap(List::stream).toList();
    }

    @Test
    void anEffectPlayedFromTheServerDrawsItsFlashAlongItsCurveUntilItsTicksRunOut() {
        ExampleHost host = ExampleHost.start(null);
        Curve size = Curve.of(0.2F, 1.0F);
        VfxEffects.register(BURST, (level, params) ->
                WorldVfx.flash(MATERIAL, params.position(), size, 0xFF000000 | params.color(), 4));

        VfxControl.play(host.server.overworld(), BURST, VfxParams.at(new Vec3(3, 1, 0), 0x3366FF));
        // Each frame of tick n shows the flash at (n + 1) / 4 of its life: the curve's size, fading by the square.
        for (int age = 1; age <= 2; age++) {
            host.tick(1);
            host.frame();
            List<BufferBuilder.Vertex> quad = drawn(VfxMaterial.STAR);
            // Six vertices: one quad drawn as two triangles.
            assertEquals(6, quad.size());
            // Age 1 gives life 0.5 and age 2 gives 0.75.
            float life = (age + 1) / 4F;
            // Opposite corners of the camera-facing quad are a diagonal of twice the half size apart.
            BufferBuilder.Vertex a = quad.get(0);
            BufferBuilder.Vertex c = quad.get(2);
            double diagonal = Math.sqrt(Math.pow(a.x - c.x, 2) + Math.pow(a.y - c.y, 2) + Math.pow(a.z - c.z, 2));
            assertEquals(size.at(life) * 2 * Math.sqrt(2), diagonal, 1e-4);
            // Alpha for life 0.5 is round(255 × 0.75) = 191, and for life 0.75 it is round(255 ×
            // 0.4375) = 112.
            assertEquals(Math.round(255 * (1 - life * life)), a.color >>> 24);
            assertEquals(0x3366FF, a.color & 0xFFFFFF);
        }
        // Four ticks in all and the flash is no longer drawn.
        host.tick(2);
        host.frame();
        assertTrue(drawn(VfxMaterial.STAR).isEmpty());
    }
}
