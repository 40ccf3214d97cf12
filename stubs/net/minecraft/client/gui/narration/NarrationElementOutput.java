// Stand-in for the game's NarrationElementOutput (net.minecraft.client.gui.narration): where a widget puts what the narrator reads.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
