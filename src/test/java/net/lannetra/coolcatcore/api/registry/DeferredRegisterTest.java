package net.lannetra.coolcatcore.api.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.lannetra.coolcatcore.api.client.registry.ItemColorRegistry;
import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.lannetra.example.ExampleHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

/** Deferred registers, creative tabs, item colours and reload listeners, joined to the running game. */
class DeferredRegisterTest {
    private final ExampleHost host = ExampleHost.start(null);

    @Test
    void entriesAreBoundWhenTheirRegistryIsBuilt() {
        DeferredRegister<Item> items = DeferredRegister.create(CoolCatCore.MOD_ID, Registries.ITEM);
        RegistryEntry<Item> wand = items.register("test_wand", Item::new);
        DeferredRegister<CreativeModeTab> tabs = DeferredRegister.create(CoolCatCore.MOD_ID, Registries.CREATIVE_MODE_TAB);
        RegistryEntry<CreativeModeTab> tab = tabs.register("test_tab", () -> CreativeTabs.builder()
                .title(Component.literal("Wands"))
                .icon(() -> new ItemStack(wand.get()))
                .displayItems((parameters, output) -> output.accept(wand.get()))
                .build());
        ItemColorRegistry.register((stack, tintIndex) -> tintIndex == 0 ? 0xFF3366 : -1, wand);
        assertFalse(wand.isBound());
        assertThrows(NullPointerException.class, wand::get);

        var modBus = ModList.get().getModContainerById(CoolCatCore.MOD_ID).orElseThrow().getEventBus();
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB));

        assertTrue(wand.isBound());
        assertSame(wand.get(), BuiltInRegistries.ITEM.get(CoolCatCore.rl("test_wand")));
        assertSame(wand.get(), wand.holder().value());
        assertEquals(CoolCatCore.rl("test_wand"), wand.getId());
        assertEquals(List.of(wand), List.copyOf(items.getEntries()));
        assertSame(wand.get(), tab.get().getIconItem().getItem());
        assertSame(wand.get(), tab.get().getDisplayItems().getFirst().getItem());
        assertEquals(0xFF3366, host.minecraft.getItemColors().getColor(new ItemStack(wand.get()), 0));
        assertEquals(-1, host.minecraft.getItemColors().getColor(new ItemStack(wand.get()), 1));
    }

    @Test
    void serverReloadListenersRunWithEachDataReload() {
        List<String> reloaded = new ArrayList<>();
        ReloadListeners.registerServer(CoolCatCore.rl("test_reload"), new PreparableReloadListener() {
            @Override
            public CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier barrier,
                                                  Executor gameExecutor) {
                return barrier.wait(sharedState.resourceManager())
                        .thenAcceptAsync(resources -> reloaded.add(resources == host.server.getResourceManager() ? "server data" : "other"), gameExecutor);
            }
        });
        host.server.reloadResources();
        assertEquals(List.of("server data"), reloaded);
    }
}
