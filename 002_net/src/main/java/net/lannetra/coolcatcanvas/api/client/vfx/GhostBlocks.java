package net.lannetra.coolcatcanvas.api.client.vfx;

import java.util.Collection;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.vfx.GhostRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Translucent block previews drawn over the real geometry of the blocks, without placing
 * anything in the world.
 */
public final class GhostBlocks {

    private GhostBlocks() {}

    /** One block of a ghost: where and which. */
    public record Placed(BlockPos pos, BlockState state) {}

    /** How the ghost sits in the world. */
    public enum Show {
        /** Visible only where it's hidden behind something. */
        THROUGH_WALLS,
        /** Occluded by the world like a real block. */
        IN_WORLD,
        /** Drawn whether or not it's behind something. */
        ALWAYS,
        /** Drawn over the block in its own cell. */
        OVER_BLOCK
    }

    /** What lights the ghost. */
    public enum Light {
        /** Fully bright. */
        BRIGHT,
        /** Shaded. */
        SHADED,
        /** Lit by the world's light. */
        WORLD
    }

    /** Draws every block here in a single colour, shaded or fully bright. */
    public static void draw(Collection<Placed> blocks, int argb, Show show, boolean shaded) {
        GhostRenderer.draw(blocks, argb, show, shaded ? Light.SHADED : Light.BRIGHT);
    }

    /** Draws every block here in a single colour, lit however the caller says. */
    public static void draw(Collection<Placed> blocks, int argb, Show show, Light light) {
        GhostRenderer.draw(blocks, argb, show, light);
    }

    /** Draws the blocks in groups, each in its own colour; one colour is needed per group. */
    public static void draw(List<? extends Collection<Placed>> groups, int[] argbs, Show show, Light light) {
        if (argbs.length < groups.size()) {
            throw new IllegalArgumentException(
                    "A colour is needed for each of the " + groups.size() + " groups");
        }
        GhostRenderer.draw(groups, argbs, show, light);
    }

    /** Draws the blocks under a fragment shader the caller brings, with an optional texture and parameters. */
    public static void drawEffect(Collection<Placed> blocks, Show show, Light light,
                                   ResourceLocation shader, @Nullable ResourceLocation texture, float[] params) {
        GhostRenderer.drawEffect(blocks, show, light, shader, texture, params);
    }

    /** Forgets the geometry of every block it has baked. */
    public static void clearModels() {
        GhostRenderer.clearModels();
    }
}
