// Stand-in for the game's ByteTag (net.minecraft.nbt): a byte, the way saved data keeps a boolean.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag copy() {
        return this;
    }
}
