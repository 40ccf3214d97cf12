/*
 * Opens rifts on the server and follows them on the client's WorldRifts through OPENING, OPEN and
 * CLOSING until they are removed. While they run, the height of the drawn rift quad is checked
 * against the eased openness. riftSpan reads that height from the draws the render device recorded
 * for the frame, and span turns an expected openness into the height it should give. The second
 * test registers a short, quiet spec, holds the rift open until it is closed, and opens one from
 * an unregistered spec.
 */
package net.lannetra.coolcatcanvas.api.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.lannetra.coolcatcanvas.api.client.vfx.Rift;
import net.lannetra.coolcatcanvas.api.client.vfx.RiftSpec;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.lannetra.coolcatcanvas.api.client.vfx.WorldRifts;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.example.ExampleHost;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RiftControlTest {
    /** The height of the rift quad drawn this frame, in the rift shader's texture space: it widens as the rift closes. */
    private static float riftSpan() {
        // Gathers the vertices of every draw this frame whose fragment shader is the rift shader,
        // in draw order.
        List<BufferBuilder.Vertex> quad = RenderSystem.getDevice().draws().stream()
                .filter(draw -> draw.pipeline().getFragmentShader().equals(VfxMaterial.RIFT_SHADER))
                .map(RenderPass.Draw::vertices).flatMap(List::stream).toList();
        // The first two vertices lie along the quad's height; when no rift was drawn the span is
        // 0.
        return quad.isEmpty() ? 0F : quad.get(1).v - quad.get(0).v;
    }

    /** How the quad's span follows the openness. */
    private static float span(float openness) {
        // Openness is scaled by 2.5 and clamped to [0.05, 1] before dividing, so 0.2 gives 3.4 /
        // 0.5 = 6.8, and any openness of 0.4 or more gives 3.4.
        return 2 * 1.7F / Math.max(0.05F, Math.min(1F, openness * 2.5F));
    }

    @Test
    void aRiftOpenedOnTheServerOpensPulsesAndClosesOnTheClient() {
        ExampleHost host = ExampleHost.start(null);
        // The number of sounds so far, so that get(sounds) below is the first sound played after
        // the rift opens.
        int sounds = host.minecraft.level.localSounds().size();
        UUID id = RiftControl.open(host.server.overworld(), RiftControl.DEFAULT, new Vec3(0, 2, 6), 10);
        host.tick(1);
        Rift rift = WorldRifts.get(id).orElseThrow();
        assertEquals(Rift.Phase.OPENING, rift.phase());
        assertEquals(SoundEvents.END_PORTAL_SPAWN, host.minecraft.level.localSounds().get(sounds).sound());
        host.frame();
        // With the default spec the test expects 24 opening ticks, and the frame after the first
        // tick shows BACK_OUT at 2/24.
        assertEquals(span(Easing.BACK_OUT.apply(2F / 24)), riftSpan(), 1e-4);

        // 24 ticks in all reach OPEN, 10 more reach CLOSING, and the quad drawn after 13 closing
        // ticks shows 1 - CUBIC_IN(14/16).
        host.tick(23);
        assertEquals(Rift.Phase.OPEN, rift.phase());
        host.tick(10);
        assertEquals(Rift.Phase.CLOSING, rift.phase());
        host.tick(13);
        host.frame();
        assertEquals(span(1 - Easing.CUBIC_IN.apply(14F / 16)), riftSpan(), 1e-4);
        // Three more ticks and the rift is gone from the client.
        host.tick(3);
        assertTrue(WorldRifts.get(id).isEmpty());
    }

    @Test
    void aRiftHeldOpenWaitsToBeClosedAndAnUnknownSpecOpensNothing() {
        ExampleHost host = ExampleHost.start(null);
        RiftSpec quick = RiftSpec.builder().timing(2, 3).silent().shake(0).particles(null, 0).build();
        ResourceLocation name = ResourceLocation.fromNamespaceAndPath("vfx_test", "quick");
        WorldRifts.register(name, quick);
        // Opened without a duration, the rift is still OPEN after 40 ticks.
        UUID id = RiftControl.open(host.server.overworld(), name, new Vec3(0, 2, -6));
        host.tick(40);
        Rift rift = WorldRifts.get(id).orElseThrow();
        assertEquals(Rift.Phase.OPEN, rift.phase());
        // While open, the openness pulses as 1 + 0.04 × sin((age + partial tick) × 0.11), here at
        // age 40 with a partial tick of 0.5.
        assertEquals(1F + 0.04F * (float) Math.sin((40 + 0.5F) * 0.11F), rift.openness(0.5F), 1e-5);

        RiftControl.close(host.server.overworld(), id);
        host.tick(1);
        assertEquals(Rift.Phase.CLOSING, rift.phase());
        host.tick(3);
        assertTrue(WorldRifts.get(id).isEmpty());

        // An unregistered spec id still returns a UUID, but no rift appears under it.
        UUID unknown = RiftControl.open(host.server.overworld(), ResourceLocation.fromNamespaceAndPath("vfx_test", "none"),
                new Vec3(0, 2, -6));
        host.tick(1);
        assertTrue(WorldRifts.get(unknown).isEmpty());
    }
}
