// Stand-in for Forge's ClientTooltipComponentManager (net.minecraftforge.client.gui): makes the client component of a
// tooltip's data from the factory registered for its class.
package net.minecraftforge.client.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public final class ClientTooltipComponentManager {
    private static final Map<Class<?>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES = new ConcurrentHashMap<>();

    private ClientTooltipComponentManager() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        if (FACTORIES.putIfAbsent(type, (Function<TooltipComponent, ClientTooltipComponent>) factory) != null) {
            throw new IllegalStateException("Factory for " + type.getName() + " already registered");
        }
    }

    /** {@return the client component for the data, or null when no factory is registered for its class} */
    public static ClientTooltipComponent createClientTooltipComponent(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> factory = FACTORIES.get(component.getClass());
        return factory != null ? factory.apply(component) : null;
    }
}
