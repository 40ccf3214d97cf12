// Stand-in for the game's Tag (net.minecraft.nbt): one value of the game's saved data format.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
