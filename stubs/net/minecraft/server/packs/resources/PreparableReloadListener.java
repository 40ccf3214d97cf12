// Stand-in for the game's PreparableReloadListener (net.minecraft.server.packs.resources): reloads with the resources.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
