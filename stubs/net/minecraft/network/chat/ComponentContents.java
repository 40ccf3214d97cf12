// Stand-in for the game's ComponentContents (net.minecraft.network.chat): what a text is made of before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
}
