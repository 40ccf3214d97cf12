// Stand-in for the game's PalettedContainer (net.minecraft.world.level.chunk): the 16x16x16 values of a chunk section,
// written to the network as the ids of its registry (no palette packing).
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.IdMapper;
import net.minecraft.network.FriendlyByteBuf;

public class PalettedContainer<T> {
    private final IdMapper<T> registry;
    private final Object[] values = new Object[4096];

    public PalettedContainer(IdMapper<T> registry, T initial) {
        this.registry = registry;
        Arrays.fill(values, initial);
    }

    private PalettedContainer(IdMapper<T> registry, Object[] values) {
        this.registry = registry;
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int index = index(x, y, z);
        T old = (T) values[index];
        values[index] = value;
        return old;
    }

    /**
     * Nothing here checks for concurrent writes, unlike the game's container, which throws when
     * two threads modify it at once.
     */
    public void set(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(registry, values);
    }

    @SuppressWarnings("unchecked")
    public void write(FriendlyByteBuf buffer) {
        for (Object value : values) {
            buffer.writeVarInt(registry.getId((T) value));
        }
    }

    public void read(FriendlyByteBuf buffer) {
        for (int i = 0; i < values.length; i++) {
            values[i] = registry.byId(buffer.readVarInt());
        }
    }
}
