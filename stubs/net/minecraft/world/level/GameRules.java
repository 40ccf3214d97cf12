// Stand-in for the game's GameRules (net.minecraft.world.level): the world's rules, each true until set.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = new Key<>("doTileDrops");

    private final Map<Key<?>, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key<BooleanValue> key) {
        return values.getOrDefault(key, true);
    }

    public void set(Key<BooleanValue> key, boolean value) {
        values.put(key, value);
    }

    public record Key<T>(String id) {
    }

    public static final class BooleanValue {
    }
}
