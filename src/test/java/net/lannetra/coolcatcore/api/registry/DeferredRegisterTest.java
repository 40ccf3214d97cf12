/*
 * Ties DeferredRegister entries, creative tabs, item colours, item decorators, extended menus and
 * server reload listeners to the running host. Entries are bound only when a RegisterEvent for
 * their registry is posted on the mod's event bus, either by the test or during host start for
 * @Mod classes. Until then, get() throws. Other tests open a menu carrying extra data across a
 * tick, draw decorators into a recording graphics object and reload server resources.
 */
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
import java.util.function.Consumer;

import net.lannetra.coolcatcore.api.client.gui.ItemDecorator;
import net.lannetra.coolcatcore.api.client.registry.ItemColorRegistry;
import net.lannetra.coolcatcore.api.client.registry.MenuScreenRegistry;
import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.lannetra.coolcatcore.api.item.DecoratedItem;
import net.lannetra.coolcatcore.api.menu.ExtendedMenus;
import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.lannetra.example.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.ItemDecoratorHandler;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

/** Deferred registers, creative tabs, item colours and reload listeners, joined to the running game. */
class DeferredRegisterTest {
    /**
     * A new instance per test method means each test starts its own host.
     */
    private final ExampleHost host = ExampleHost.start(null);

    @Test
    void entriesAreBoundWhenTheirRegistryIsBuilt() {
        DeferredRegister<Item> items = DeferredRegister.create(CoolCatCore.MOD_ID, Registries.ITEM);
        RegistryEntry<Item> wand = items.register("test_wand", Item::new);
        DeferredRegister<CreativeModeTab> tabs = DeferredRegister.create(CoolCatCore.MOD_ID, Registries.CREATIVE_MODE_TAB);
        // The tab's icon and contents call wand.get() only when read, so they work once the item
        // registry event has bound the wand.
        RegistryEntry<CreativeModeTab> tab = tabs.register("test_tab", () -> CreativeTabs.builder()
                .title(Component.literal("Wands"))
                .icon(() -> new ItemStack(wand.get()))
                .displayItems((parameters, output) -> output.accept(wand.get()))
                .build());
        // Tint index 0 gets 0xFF3366 and every other index gets -1, as the two colour lookups at
        // the end check.
        ItemColorRegistry.register((stack, tintIndex) -> tintIndex == 0 ? 0xFF3366 : -1, wand);
        assertFalse(wand.isBound());
        // An unbound entry's get() throws NullPointerException instead of returning null.
        assertThrows(NullPointerException.class, wand::get);

        var modBus = ModList.get().getModContainerById(CoolCatCore.MOD_ID).orElseThrow().getEventBus();
        // Each RegisterEvent binds this mod's entries for that one registry; the items go before
        // the creative tabs.
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB));

        assertTrue(wand.isBound());
        // After binding, the entry, its holder and the game registry all hand out the same Item
        // under the id CoolCatCore.rl gives.
        assertSame(wand.get(), BuiltInRegistries.ITEM.get(CoolCatCore.rl("test_wand")));
        assertSame(wand.get(), wand.holder().value());
        assertEquals(CoolCatCore.rl("test_wand"), wand.getId());
        assertSame(wand.get(), tab.get().getIconItem().getItem());
        assertSame(wand.get(), tab.get().getDisplayItems().getFirst().getItem());
        assertEquals(0xFF3366, host.minecraft.getItemColors().getColor(new ItemStack(wand.get()), 0));
        assertEquals(-1, host.minecraft.getItemColors().getColor(new ItemStack(wand.get()), 1));
    }

    @Mod(OreMod.ID)
    public static class OreMod {
        static final String ID = "coolcatcore_ore_test";
        static RegistryEntry<Block> ORE;
        static RegistryEntry<Item> ORE_ITEM;

        public OreMod(FMLJavaModLoadingContext context) {
            ORE = DeferredRegister.create(ID, Registries.BLOCK).register("ore", Block::new);
            // The BlockItem supplier calls ORE.get(), so it can run only after the block entry is
            // bound; the test below shows that this order holds at start-up.
            ORE_ITEM = DeferredRegister.create(ID, Registries.ITEM).register("ore", () -> new BlockItem(ORE.get()));
        }
    }

    @Test
    void aBlockItemMadeFromItsBlocksEntryRegistersAtTheStart() {
        // Both entries were bound while the host started, and the item wraps the very block held
        // by ORE.
        assertSame(OreMod.ORE.get(), ((BlockItem) OreMod.ORE_ITEM.get()).getBlock());
        assertSame(OreMod.ORE_ITEM.get(), BuiltInRegistries.ITEM.get(OreMod.ORE_ITEM.getId()));
    }

    @Test
    void decoratedItemsDrawTheirDecoratorsOverTheirSlots() {
        DeferredRegister<Item> items = DeferredRegister.create(CoolCatCore.MOD_ID, Registries.ITEM);
        RegistryEntry<Item> charm = items.register("test_charm", Charm::new);
        var modBus = ModList.get().getModContainerById(CoolCatCore.MOD_ID).orElseThrow().getEventBus();
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        // The decorations event gathers decorators from registered items that implement
        // DecoratedItem.
        modBus.post(new RegisterItemDecorationsEvent(ItemDecoratorHandler.decorators()));

        var graphics = new GuiGraphicsExtractor(320, 240);
        graphics.itemDecorations(host.minecraft.font, new ItemStack(charm.get()), 10, 20);
        // A plain Item adds nothing, so the only recorded text is the charm's, drawn at its slot
        // coordinates 10,20.
        graphics.itemDecorations(host.minecraft.font, new ItemStack(new Item()), 30, 20);
        assertEquals(List.of("charm@10,20"), graphics.texts());
    }

    static final class Charm extends Item implements DecoratedItem {
        @Override
        public void registerDecorators(Consumer<ItemDecorator> decorators) {
            // The drawn text contains the x and y it was called with, so the recorded string shows
            // where the decorator ran.
            decorators.accept((graphics, font, stack, x, y) -> graphics.text(font, "charm@" + x + "," + y, x, y, -1, false));
        }
    }

    @Test
    void extendedMenusOpenTheirScreenWithTheServersData() {
        // The client-side factory builds its menu with a null MenuType and takes the label from
        // the extra data the server wrote; the server's own menu is labelled "server".
        MenuType<CrateMenu> crate = ExtendedMenus.create((containerId, inventory, data) -> new CrateMenu(null, containerId, data.readUtf()));
        MenuScreenRegistry.register(() -> crate, CrateScreen::new);
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("Crate");
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
                return new CrateMenu(crate, containerId, "server");
            }
        };

        PlayerEvents.OpenMenu refuse = (player, menu) -> EventResult.INTERRUPT;
        // An OPEN_MENU listener returning INTERRUPT stops the open while open is called, so the
        // listener can be removed before the tick and the client still shows no CrateScreen.
        PlayerEvents.OPEN_MENU.register(refuse);
        ExtendedMenus.open(host.serverPlayer, provider, data -> data.writeUtf("refused"));
        PlayerEvents.OPEN_MENU.unregister(refuse);
        host.tick(1);
        assertFalse(host.minecraft.screen instanceof CrateScreen);

        ExtendedMenus.open(host.serverPlayer, provider, data -> data.writeUtf("crate of 7"));
        host.tick(1);
        CrateScreen screen = (CrateScreen) host.minecraft.screen;
        // The client menu shows the label from the extra data rather than the server's "server",
        // and its container id matches the server-side menu.
        assertEquals("crate of 7", screen.getMenu().label);
        assertEquals("Crate", screen.getTitle().getString());
        assertSame(screen.getMenu(), host.player.containerMenu);
        assertEquals(host.serverPlayer.containerMenu.containerId, screen.getMenu().containerId);
        host.minecraft.setScreen(null);
    }

    static final class CrateMenu extends AbstractContainerMenu {
        final String label;

        CrateMenu(MenuType<?> type, int containerId, String label) {
            super(type, containerId);
            this.label = label;
        }
    }

    /**
     * The constructor takes menu, inventory and title, the shape that MenuScreenRegistry.register
     * accepts as CrateScreen::new.
     */
    static final class CrateScreen extends Screen implements MenuAccess<CrateMenu> {
        private final CrateMenu menu;

        CrateScreen(CrateMenu menu, Inventory inventory, Component title) {
            super(title);
            this.menu = menu;
        }

        @Override
        public CrateMenu getMenu() {
            return menu;
        }
    }

    @Test
    void serverReloadListenersRunWithEachDataReload() {
        List<String> reloaded = new ArrayList<>();
        ReloadListeners.registerServer(CoolCatCore.rl("test_reload"), new PreparableReloadListener() {
            @Override
            public CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor, PreparationBarrier barrier,
                                                  Executor gameExecutor) {
                // The listener passes the barrier with the shared resource manager, then records
                // on the game executor whether it is the server's.
                return barrier.wait(sharedState.resourceManager())
                        .thenAcceptAsync(resources -> reloaded.add(resources == host.server.getResourceManager() ? "server data" : "other"), gameExecutor);
            }
        });
        host.server.reloadResources();
        // One reload runs the listener once, with the server's resources.
        assertEquals(List.of("server data"), reloaded);
    }
}
