package net.lannetra.coolcatcanvas.api.client.armature;

/**
 * This sets how a layer's values combine with the layers beneath it.
 */
public enum LayerBlend {
    /** Replaces the values beneath. */
    OVERRIDE,
    /** Adds on top of the values beneath. */
    ADDITIVE
}
