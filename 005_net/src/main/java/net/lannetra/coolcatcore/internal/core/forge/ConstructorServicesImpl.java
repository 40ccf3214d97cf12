/*
 * Forge implementation of ConstructorServices, used through the single shared instance. Each
 * request becomes a listener on that mod's own event bus. Setup callbacks are queued with
 * enqueueWork, so they run on the main thread after the parallel setup event. Data generation
 * builds its constructor only when GatherDataEvent fires. Every method throws
 * IllegalStateException when the mod id has no loaded container.
 */
package net.lannetra.coolcatcore.internal.core.forge;

import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.core.DataGenerationConstructor;
import net.lannetra.coolcatcore.internal.core.ConstructorServices;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;

public final class ConstructorServicesImpl implements ConstructorServices {
    private static final ConstructorServicesImpl INSTANCE = new ConstructorServicesImpl();

    private ConstructorServicesImpl() {
    }

    public static ConstructorServices get() {
        return INSTANCE;
    }

    /**
     * An id with no loaded container fails fast here, so a listener is never silently attached to
     * nothing.
     */
    private static IEventBus modBus(String modId) {
        return ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new IllegalStateException("No mod container for " + modId))
                .getEventBus();
    }

    @Override
    public void onCommonSetup(String modId, Runnable run) {
        modBus(modId).addListener(EventPriority.NORMAL, false, FMLCommonSetupEvent.class, event -> event.enqueueWork(run));
    }

    @Override
    public void onClientSetup(String modId, Runnable run) {
        modBus(modId).addListener(EventPriority.NORMAL, false, FMLClientSetupEvent.class, event -> event.enqueueWork(run));
    }

    @Override
    public void onServerSetup(String modId, Runnable run) {
        modBus(modId).addListener(EventPriority.NORMAL, false, FMLDedicatedServerSetupEvent.class, event -> event.enqueueWork(run));
    }

    @Override
    public void addDataGeneration(String modId, Supplier<? extends DataGenerationConstructor> constructor) {
        // The supplier is called on each GatherDataEvent, so the data-generation constructor is
        // only created during data runs.
        modBus(modId).addListener(EventPriority.NORMAL, false, GatherDataEvent.class, event -> constructor.get().onConstructMod());
    }
}
