package net.lannetra.coolcatcanvas.api.client.vfx;

import java.util.Collection;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.vfx.GhostRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The ghost preview of block placements: faint models seen through walls, the classic building preview.
 *
 * <p>These are block models drawn faintly over the world. Each model is cached until {@link #clearModels()}.</p>
 */
public final class GhostBlocks {

    /**
     * Static entry point only, never instantiated.
     */
    private GhostBlocks() {}

    /**
     * A block at a place.
     *
     * @param pos   the world position the block is at
     * @param state the blockstate to ghost
     */
    public record Placed(BlockPos pos, BlockState state) {}

    /** Whether the ghosts show through walls, or only when the player could see the place. */
    public enum Show {
        /** Always, through walls: the classic building preview. */
        THROUGH_WALLS,
        /** Only on faces the player is actually looking at. */
        IN_WORLD,

        ALWAYS,

        OVER_BLOCK
    }

    /** How a ghost takes its light. */
    public enum Light {
        /** Faintly self-lit, bright enough to read in dark mines. */
        BRIGHT,
        /** The world's light, but never too dark to read: like an unlit block. */
        SHADED,
        /** The world's light, true to lightmap: blocks can darken and bloom. */
        WORLD
    }

    /**
     * Draws ghost blocks over the world this frame.
     *
     * @param blocks the placements to ghost
     * @param argb   the tint, colour in the rgb, opacity in the alpha
     * @param show   whether they show through walls or only on faces the player is looking at
     * @param shaded {@code true} for {@link Light#SHADED}, {@code false} for the faint self-lit {@link Light#BRIGHT} look
     */
    public static void draw(Collection<Placed> blocks, int argb, Show show, boolean shaded) {
        // True maps to SHADED and false to BRIGHT. This form can never ask for WORLD, so use the
        // Light overload for that.
        GhostRenderer.draw(blocks, argb, show, shaded ? Light.SHADED : Light.BRIGHT);
    }

    /**
     * Draws ghost blocks over the world this frame, the way a render hook draws.
     *
     * @param blocks the placements to ghost
     * @param argb   the tint, colour in the rgb, opacity in the alpha
     * @param show   whether they show through walls or only on faces the player is looking at
     * @param light  {@link Light#BRIGHT} for the faint self-lit look, {@link Light#SHADED} for the world's light but never too dark to read, and
     *               {@link Light#WORLD} for one that blooms and darkens true to the lightmap
     */
    public static void draw(Collection<Placed> blocks, int argb, Show show, Light light) {
        GhostRenderer.draw(blocks, argb, show, light);
    }

    /**
     * Draws several groups of ghost blocks over the world this frame, each group in its own colour.
     *
     * @param groups one collection of placements per mode
     * @param argbs  each group's colour, opacity in the alpha
     * @param show   whether they show through walls or only on faces the player is looking at
     * @param light  how the group takes its light
     * @throws IllegalArgumentException if there are fewer colours than groups
     */
    public static void draw(List<? extends Collection<Placed>> groups, int[] argbs, Show show, Light light) {
        // Colours are matched to groups by index. There must be at least as many colours as
        // groups, and this check lets extra colours through. An empty group list passes with any
        // array.
        if (argbs.length < groups.size())
            throw new IllegalArgumentException("A colour is needed for each of the " + groups.size() + " groups");
        // The groups list and colour array go straight on, with no copy made here.
        GhostRenderer.draw(groups, argbs, show, light);
    }

    /**
     * Draws a custom shader over the ghost blocks this frame, with an optional texture and parameters passed to the shader.
     *
     * @param blocks         the placements to draw the effect over: without any, the effect is invisible
     * @param show           whether they show through walls or only on faces the player is looking at
     * @param light          how the blocks take their light
     * @param fragmentShader the shader to draw with
     * @param mask           the texture the effect uses, or {@code null} for no texture
     * @param uniforms       the parameters handed to the shader
     */
    public static void drawEffect(Collection<Placed> blocks, Show show, Light light, ResourceLocation fragmentShader, @Nullable ResourceLocation mask,
                                  float[] uniforms) {
        // The uniforms reach the shader as given, with no length or range check here.
        GhostRenderer.drawEffect(blocks, show, light, fragmentShader, mask, uniforms);
    }

    /**
     * Forgets the cached models, so they are rebuilt when next drawn.
     */
    public static void clearModels() {
        // The next draw of each block rebuilds its model.
        GhostRenderer.clearModels();
    }
}
