package net.lannetra.coolcatcanvas.api.client.blockentity;

/**
 * Which direction a {@link BlockRenderer} turns its body to before anything
 * draws.
 */
public enum Facing {
    /** No turn — the body is drawn as authored. */
    NONE,
    /** Turn to the block's horizontal facing, from its horizontal facing property or a horizontal facing value. */
    HORIZONTAL,
    /** Turn to the block's facing property in any of the six directions. */
    ALL
}
