// Stand-in for the game's LevelTargetBundle (net.minecraft.client.renderer): only what CoolCatLib names.
package net.minecraft.client.renderer;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class LevelTargetBundle {
    public static final ResourceLocation MAIN_TARGET_ID = PostChain.MAIN_TARGET_ID;
    /** The targets a post chain run over the level may use. */
    public static final Set<ResourceLocation> MAIN_TARGETS = Set.of(MAIN_TARGET_ID);
}
