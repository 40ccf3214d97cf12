// Stand-in for the game's CommandBuildContext (net.minecraft.commands): only what CoolCatLib calls.
package net.minecraft.commands;

/** The registries command arguments may look things up in; the stand-in game has none to offer. */
public interface CommandBuildContext {
}
