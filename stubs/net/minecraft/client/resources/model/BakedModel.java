// Stand-in for the game's BakedModel (net.minecraft.client.resources.model): a model ready to render.
package net.minecraft.client.resources.model;

public interface BakedModel {
    /** Whether the model is lit like a block (else flat, like a sprite). */
    boolean usesBlockLight();
}
