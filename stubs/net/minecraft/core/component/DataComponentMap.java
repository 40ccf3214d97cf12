// Stand-in for the game's DataComponentMap (net.minecraft.core.component): the components a stack carries.
package net.minecraft.core.component;

import java.util.Set;

public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();
}
