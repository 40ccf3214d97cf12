// Stand-in for the game's AdvancementHolder (net.minecraft.advancements): an advancement with its id.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id) {
}
