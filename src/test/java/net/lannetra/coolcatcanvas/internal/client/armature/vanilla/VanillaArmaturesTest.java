/*
 * Poses the vanilla player model from the "raise" animation of the test biped and checks the
 * result in drawn vertices. The host, a second player and the model are set up once for every
 * test, and the model reads the static posed flag and legBend on each frame, so tests change them
 * and put them back in finally blocks. otherPlayer adds the second player for a single frame and
 * returns the skin's vertices, 24 per part in draw order. The helpers compare the lowest y of part
 * ranges to tell a raised arm or a bent leg.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.OverlapRule;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModel;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.lannetra.coolcatcanvas.internal.integration.sharedpose.PlayerPoseOverlap;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The player model posed from the test biped: "raise" lifts the right arm 90° forward. */
class VanillaArmaturesTest {
    /**
     * The skin whose render-type buffers hold the vertices the tests count.
     */
    private static final ResourceLocation SKIN = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static ExampleHost host;
    /**
     * A second client player standing at z = 3, in the level only while otherPlayer renders a
     * frame.
     */
    private static Other other;
    private static VanillaModel model;
    /**
     * Read by the model's when predicate; false stops the model posing either player.
     */
    private static boolean posed = true;
    /**
     * Bend for the left leg, applied by the pose callback; 0 leaves the leg straight.
     */
    private static float legBend;

    static final class Other extends AbstractClientPlayer {
        Other(ClientLevel level) {
            super(level, "Other");
        }
    }

    @BeforeAll
    static void start() {
        host = ExampleHost.start(null);
        other = new Other(host.minecraft.level);
        other.setPos(0, 0, 3);
        other.tick();
        // The model applies only to the two players while posed is true, holds "raise" from time 1
        // with no fade, and bends the left leg by legBend.
        model = VanillaModels.player()
            .when(player -> posed && (player == other || player == host.player))
            .animations(Armature.of("armrender_test", "biped"))
            .animate(animator -> animator.play(Motion.hold("raise").fade(0).startAt(1)))
            .pose((pose, context) -> pose.bend("left_leg", legBend, 0));
    }

    /** One frame with the other player in view; its parts, drawn in order, 24 corners each unless bent. */
    private static List<BufferBuilder.Vertex> otherPlayer() {
        // The player is removed in finally, so it stays out of the level even when the frame
        // fails.
        host.minecraft.level.addEntity(other);
        try {
            host.frame();
            return host.minecraft.renderBuffers().bufferSource().vertices(RenderType.entityCutoutNoCull(SKIN));
        } finally {
            host.minecraft.level.removeEntity(other);
        }
    }

    private static float lowest(List<BufferBuilder.Vertex> vertices, int from, int to) {
        float lowest = Float.POSITIVE_INFINITY;
        // Lowest y over the vertices from index from up to, but not including, to.
        for (BufferBuilder.Vertex vertex : vertices.subList(from, to)) lowest = Math.min(lowest, vertex.y);
        return lowest;
    }

    /** The right arm (parts 4) hangs no lower than the left arm (part 6) when raised. */
    private static boolean rightArmRaised(List<BufferBuilder.Vertex> parts) {
        // Part 4 is vertices 96-119 and part 6 is 144-167; the right arm counts as raised when its
        // lowest point is more than 0.1 above the left arm's.
        return lowest(parts, 4 * 24, 5 * 24) > lowest(parts, 6 * 24, 7 * 24) + 0.1F;
    }

    @Test
    void theAnimationPosesTheVanillaPartsUnlessAnotherAnimationClaimsThem() {
        assertTrue(rightArmRaised(otherPlayer()));

        // With the overlap rule registered and a right_arm rotation set in the other animation
        // manager, the arm is claimed elsewhere: YIELD leaves it down, OVERRIDE raises it again.
        VanillaModels.registerOverlap(new PlayerPoseOverlap());
        other.playerAnimLib$getAnimManager().setRotation("right_arm", new Vector3f(0.5F, 0, 0));
        try {
            assertFalse(rightArmRaised(otherPlayer()));
            model.overlapRule(OverlapRule.OVERRIDE);
            assertTrue(rightArmRaised(otherPlayer()));
        } finally {
            model.overlapRule(OverlapRule.YIELD);
            other.playerAnimLib$getAnimManager().stop();
        }
    }

    @Test
    void aBentLimbDrawsInSlicesAndIsStraightenedOnceTheModelStops() {
        legBend = 90;
        try {
            List<BufferBuilder.Vertex> bent = otherPlayer();
            // The left leg (part 10) is cut into strips along its bend, its foot swung up.
            assertTrue(bent.size() > 12 * 24);
            posed = false;
            List<BufferBuilder.Vertex> straight = otherPlayer();
            // Once the model stops, exactly 288 vertices remain and the arm is down.
            assertEquals(12 * 24, straight.size());
            assertFalse(rightArmRaised(straight));
            // The bent leg's vertices, from part 10 to the end, sit higher than the straight
            // leg's, as the foot swings up.
            assertTrue(lowest(bent, 10 * 24, bent.size()) > lowest(straight, 10 * 24, 11 * 24));
        } finally {
            legBend = 0;
            posed = true;
        }
    }

    @Test
    void theFirstPersonArmsDrawWhileAnAnimationPlays() {
        model.firstPersonArms(true);
        try {
            host.frame();
            // With first-person arms on, the two arms draw 2 × 24 = 48 solid vertices while posed,
            // and none once posed is false.
            assertEquals(2 * 24, host.minecraft.renderBuffers().bufferSource().vertices(RenderType.entitySolid(SKIN)).size());
            posed = false;
            host.frame();
            assertTrue(host.minecraft.renderBuffers().bufferSource().vertices(RenderType.entitySolid(SKIN)).isEmpty());
        } finally {
            model.firstPersonArms(false);
            posed = true;
        }
    }
}
