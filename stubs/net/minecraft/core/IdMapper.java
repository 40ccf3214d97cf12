// Stand-in for the game's IdMapper (net.minecraft.core): numbers values for the network, in order of first use.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized int getId(T value) {
        return ids.computeIfAbsent(value, key -> {
            values.add(key);
            return values.size() - 1;
        });
    }

    public synchronized T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }
}
