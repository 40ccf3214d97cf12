// Stand-in for the game's NumericTag (net.minecraft.nbt): a number value (the stand-in keeps one kind for every width).
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }
}
