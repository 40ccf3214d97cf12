/*
 * Drives a started example host through placing, trampling and breaking blocks, loot rolls,
 * effects, equipment and spawns, anvil and recipe results, dimension travel and respawn, crafting,
 * smelting, fishing, harvesting, merchant offers and tooltips, and checks that the program's
 * listeners see each one and can refuse or change its outcome. A test block with its item, and a
 * plain item, are set up once for the class, while each test gets a new host and its overworld.
 * Listeners are registered around the game calls and removed in finally blocks, and two helpers
 * break a block and open a menu the way the game does.
 */
package net.lannetra.coolcatcore.internal.event.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.lannetra.coolcatcore.api.event.v2.client.ItemTooltipEvents;
import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.lannetra.coolcatcore.api.event.v2.common.EnchantEvents;
import net.lannetra.coolcatcore.api.event.v2.common.EntityEvents;
import net.lannetra.coolcatcore.api.event.v2.common.LivingEvents;
import net.lannetra.coolcatcore.api.event.v2.common.LootEvents;
import net.lannetra.coolcatcore.api.event.v2.common.MerchantEvents;
import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.lannetra.coolcatcore.api.event.v2.core.EventResultHolder;
import net.lannetra.example.ExampleHost;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The program's events, fired where the started game places, breaks, spawns, crafts, travels, trades and shows tooltips. */
class GameEventsTest {
    /**
     * One id names both the block and its item, and the loot table the loot test expects is
     * derived from it under blocks/.
     */
    private static final ResourceLocation ORE_ID = ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "ore");
    /** Drops itself (its loot table is test data) and 3 experience. */
    private static final Block ORE = BuiltInRegistries.BLOCK.register(ORE_ID, new Block() {
        @Override
        public int getExpDrop(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
            // This base of 3 is the experience seen unchanged in the loot test and raised to 5 by
            // the drops listener in the block test.
            return 3;
        }
    });
    /**
     * The block's item form: what the tests place, feed to recipes and expect the block's loot to
     * give.
     */
    private static final Item ORE_ITEM = BuiltInRegistries.ITEM.register(ORE_ID, new BlockItem(ORE));
    /**
     * Unlike ORE it is never registered; the tests use it as anvil input, recipe output and the
     * item that listeners add to drops, loot and catches.
     */
    private static final Item GEM = new Item();

    /**
     * A fresh host for each test instance, with its overworld as the level every test works in.
     */
    private final ExampleHost host = ExampleHost.start(null);
    private final ServerLevel level = host.server.overworld();

    @Test
    void blockListenersRefusePlacingAndTramplingAndChangeTheDrops() {
        BlockPos pos = new BlockPos(40, 64, 40);
        // Both listeners refuse unconditionally, so while they are registered no placement and no
        // trampling goes through.
        BlockEvents.Place refuse = (at, where, state, entity, stack) -> EventResult.INTERRUPT;
        BlockEvents.Trample keep = (at, where, state, entity) -> EventResult.INTERRUPT;
        BlockEvents.PLACE.register(refuse);
        BlockEvents.TRAMPLE.register(keep);
        EnderMan enderman = new EnderMan(new EntityType<>("enderman"), level);
        try {
            assertFalse(((BlockItem) ORE_ITEM).place(new BlockPlaceContext(level, host.serverPlayer, new ItemStack(ORE_ITEM), pos)));
            enderman.setPos(40.5, 64, 40.5);
            enderman.setCarriedBlock(ORE.defaultBlockState());
            // The enderman holds the ore at the target position and is ticked once; the position
            // staying air shows PLACE refusing an entity's placement as well as the player's.
            level.addFreshEntity(enderman);
            host.tick(1);
            assertTrue(level.getBlockState(pos).isAir());
            FarmBlock farmland = new FarmBlock();
            level.setBlock(pos, farmland.defaultBlockState(), 3);
            // A fall of 2.0 onto farmland, which the trample listener's INTERRUPT keeps from
            // changing the block.
            farmland.fallOn(level, farmland.defaultBlockState(), pos, host.serverPlayer, 2.0F);
            assertTrue(level.getBlockState(pos).is(farmland));
        } finally {
            BlockEvents.PLACE.unregister(refuse);
            BlockEvents.TRAMPLE.unregister(keep);
            enderman.discard();
        }
        // With the listeners removed the same placement succeeds, so the earlier false came from
        // the PLACE listener.
        assertTrue(((BlockItem) ORE_ITEM).place(new BlockPlaceContext(level, host.serverPlayer, new ItemStack(ORE_ITEM), pos)));
        BlockEvents.Drops drops = (at, where, state, breaker, tool, items, experience) -> {
            if (breaker == host.serverPlayer) items.add(new ItemStack(GEM));
            experience.add(2);
        };
        BlockEvents.DROPS.register(drops);
        try {
            // The loot gives ORE_ITEM, the listener adds GEM because the player broke the block,
            // and the experience arrives as one amount of 3 + 2 = 5.
            assertEquals(List.of(ORE_ITEM, GEM, 5), dropsOfBreaking(pos));
        } finally {
            BlockEvents.DROPS.unregister(drops);
        }
    }

    @Test
    void lootListenersChangeWhatARollGives() {
        BlockPos pos = new BlockPos(44, 64, 40);
        List<ResourceLocation> tables = new ArrayList<>();
        LootEvents.Modify modify = (table, context, loot) -> {
            tables.add(table.location());
            // Overwrites the first rolled stack, the ore item, with a gem.
            loot.set(0, new ItemStack(GEM));
        };
        LootEvents.MODIFY.register(modify);
        try {
            level.setBlock(pos, ORE.defaultBlockState(), 3);
            // The ore's stack becomes GEM while the experience stays at the block's 3, since that
            // comes from getExpDrop and not from the loot roll.
            assertEquals(List.of(GEM, 3), dropsOfBreaking(pos));
        } finally {
            LootEvents.MODIFY.unregister(modify);
        }
        // The listener saw exactly one roll, of the table named after the block id under blocks/.
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "blocks/ore")), tables);
    }

    /** Breaks the block as the player and {@return what it dropped: items, and experience amounts}; they are removed. */
    private List<Object> dropsOfBreaking(BlockPos pos) {
        // The break as the player must succeed; the drops are then read from the entities inside
        // the block's own box.
        assertTrue(host.serverPlayer.gameMode.destroyBlock(pos));
        List<Entity> dropped = level.getEntities(null, new AABB(pos),
                entity -> entity instanceof ItemEntity || entity instanceof ExperienceOrb);
        // The list still holds the discarded entities, so they can be mapped after leaving the
        // level, and discarding keeps them out of any later count in the same level.
        dropped.forEach(Entity::discard);
        return dropped.stream()
                .map(entity -> entity instanceof ItemEntity item ? item.getItem().getItem() : ((ExperienceOrb) entity).getValue())
                .toList();
    }

    @Test
    void livingListenersRefuseEffectsAndSpawnsAndSeeEquipmentChange() {
        List<Object> seen = new ArrayList<>();
        LivingEvents.EffectApplicable noPoison = (entity, effect, source) ->
                effect.effect().equals("poison") ? EventResult.INTERRUPT : EventResult.PASS;
        LivingEvents.EquipmentChange change = (entity, slot, previous, current) -> {
            if (entity == host.serverPlayer) seen.add(slot);
        };
        EntityEvents.Spawn refuse = (mob, at, reason) -> {
            seen.add(reason);
            return EventResult.INTERRUPT;
        };
        LivingEvents.EFFECT_APPLICABLE.register(noPoison);
        LivingEvents.EQUIPMENT_CHANGE.register(change);
        EntityEvents.SPAWN.register(refuse);
        try {
            // addEffect reports the refusal with false, and afterwards the only active effect is
            // speed.
            assertFalse(host.serverPlayer.addEffect(new MobEffectInstance("poison", 100, 0), null));
            assertTrue(host.serverPlayer.addEffect(new MobEffectInstance("speed", 100, 0), null));
            assertEquals(List.of("speed"), host.serverPlayer.getActiveEffects().stream().map(MobEffectInstance::effect).toList());
            host.serverPlayer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(GEM));
            // A tick follows the slot change, and HEAD is expected ahead of the spawn reason in
            // the list, so the change has been reported before the spawn happens.
            host.tick(1);
            EnderMan spawned = EntityType.Builder.of(EnderMan::new, MobCategory.MONSTER).build("enderman").spawn(level, BlockPos.ZERO, MobSpawnType.SPAWN_EGG);
            // spawn still returns the enderman, but with the SPAWN listener refusing it the level
            // holds no entity with its id.
            assertNull(level.getEntity(spawned.getId()));
        } finally {
            // The listeners are removed before the cleanup below, so clearing the head slot is not
            // recorded as another equipment change.
            LivingEvents.EFFECT_APPLICABLE.unregister(noPoison);
            LivingEvents.EQUIPMENT_CHANGE.unregister(change);
            EntityEvents.SPAWN.unregister(refuse);
            host.serverPlayer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            host.serverPlayer.getActiveEffects().clear();
        }
        assertEquals(List.of(EquipmentSlot.HEAD, MobSpawnType.SPAWN_EGG), seen);
    }

    @Test
    void anvilListenersReplaceTheResult() {
        AnvilMenu anvil = new AnvilMenu(1, host.serverPlayer.getInventory(), ContainerLevelAccess.NULL);
        EnchantEvents.AnvilResult replace = (player, left, right, result) ->
                EventResultHolder.interrupt(left.getCount() > 1 ? ItemStack.EMPTY : new ItemStack(ORE_ITEM));
        EnchantEvents.ANVIL_RESULT.register(replace);
        try {
            anvil.setItem(0, 0, new ItemStack(GEM));
            anvil.setItem(1, 0, new ItemStack(GEM));
            assertSame(ORE_ITEM, anvil.getSlot(2).getItem().getItem());
            // With a listener result the cost is 1; with two gems on the left the result is empty
            // and the cost drops to 0.
            assertEquals(1, anvil.getCost());
            anvil.setItem(0, 0, new ItemStack(GEM, 2));
            assertTrue(anvil.getSlot(2).getItem().isEmpty());
            assertEquals(0, anvil.getCost());
        } finally {
            EnchantEvents.ANVIL_RESULT.unregister(replace);
        }
    }

    @Test
    void recipeListenersRefuseMatchesAndReplaceResults() {
        CraftingRecipe crafting = new CraftingRecipe() {
            @Override
            public boolean matches(CraftingInput input, Level at) {
                // Both recipes match when the first input slot holds the ore item and assemble a
                // gem, so without listeners ore would craft or smelt into a gem.
                return input.getItem(0).is(ORE_ITEM);
            }

            @Override
            public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
                return new ItemStack(GEM);
            }
        };
        SmeltingRecipe smelting = new SmeltingRecipe() {
            @Override
            public boolean matches(RecipeInput input, Level at) {
                return input.getItem(0).is(ORE_ITEM);
            }

            @Override
            public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
                return new ItemStack(GEM);
            }
        };
        // An anonymous subclass because the furnace entity is abstract; it has no type and air as
        // its state.
        AbstractFurnaceBlockEntity furnace = new AbstractFurnaceBlockEntity(null, BlockPos.ZERO, Blocks.AIR.defaultBlockState()) {
        };
        List<Object> askedFor = new ArrayList<>();
        RecipeEvents.Match refuse = (at, recipe, blockEntity, player) -> {
            // The crafting table asks with no block entity, so the player is recorded; the furnace
            // asks with itself.
            askedFor.add(blockEntity != null ? blockEntity : player);
            return EventResult.INTERRUPT;
        };
        RecipeEvents.CraftResult replace = (player, recipe, input, result) -> EventResultHolder.interrupt(new ItemStack(ORE_ITEM, 4));
        // Only these two recipes are known to the server during the test; the finally block
        // empties the list again.
        host.server.getRecipeManager().replaceRecipes(List.of(
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "gem"), crafting),
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "gem_smelting"), smelting)));
        CraftingMenu table = new CraftingMenu(1, host.serverPlayer.getInventory());
        RecipeEvents.MATCH.register(refuse);
        try {
            // Slot 0 is the result and slot 1 the first grid slot, so the grid's first input is
            // ore; with MATCH refusing, no result appears.
            table.setItem(1, 0, new ItemStack(ORE_ITEM));
            assertTrue(table.getSlot(0).getItem().isEmpty());
            furnace.setItem(0, new ItemStack(ORE_ITEM));
            // One furnace tick with ore in input slot 0; the refused match leaves output slot 2
            // empty.
            AbstractFurnaceBlockEntity.serverTick(level, BlockPos.ZERO, furnace.getBlockState(), furnace);
            assertTrue(furnace.getItem(2).isEmpty());
            // MATCH is removed inside the try so crafting can match; its second unregister in
            // finally then returns false, as the invoker tests show for a repeat.
            RecipeEvents.MATCH.unregister(refuse);
            RecipeEvents.CRAFT_RESULT.register(replace);
            // Setting the grid slot again makes the table match anew, and CRAFT_RESULT turns the
            // recipe's one gem into four ore items.
            table.setItem(1, 0, new ItemStack(ORE_ITEM));
            assertEquals(4, table.getSlot(0).getItem().getCount());
        } finally {
            RecipeEvents.MATCH.unregister(refuse);
            RecipeEvents.CRAFT_RESULT.unregister(replace);
            host.server.getRecipeManager().replaceRecipes(List.of());
        }
        assertEquals(List.of(host.serverPlayer, furnace), askedFor);
    }

    @Test
    void playerListenersSeeTravelRespawnAndAdvancements() {
        // A second level in the nether dimension for the player to travel to.
        ServerLevel nether = new ServerLevel(host.server, Level.NETHER);
        ServerPlayer original = host.serverPlayer;
        ResourceLocation advancement = ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "first_gem");
        List<Object> seen = new ArrayList<>();
        PlayerEvents.TravelToDimension stay = (player, from, to) -> EventResult.INTERRUPT;
        PlayerEvents.ChangeDimension changed = (player, from, to) -> seen.add(to);
        PlayerEvents.Clone clone = (old, player, died) -> seen.add(List.of(old, player, died));
        PlayerEvents.Respawn respawn = (player, fromEnd) -> seen.add(List.of(player, fromEnd));
        PlayerEvents.AdvancementEarned earned = (player, earnedOne) -> seen.add(earnedOne.id());
        PlayerEvents.TRAVEL_TO_DIMENSION.register(stay);
        PlayerEvents.CHANGE_DIMENSION.register(changed);
        PlayerEvents.CLONE.register(clone);
        PlayerEvents.RESPAWN.register(respawn);
        PlayerEvents.ADVANCEMENT_EARNED.register(earned);
        try {
            // The TRAVEL_TO_DIMENSION refusal makes changeDimension return null, and
            // CHANGE_DIMENSION records nothing for this attempt.
            assertNull(original.changeDimension(new DimensionTransition(nether, Vec3.ZERO)));
            PlayerEvents.TRAVEL_TO_DIMENSION.unregister(stay);
            // Allowed now: to the nether and back to the overworld, recorded as NETHER then
            // OVERWORLD.
            original.changeDimension(new DimensionTransition(nether, Vec3.ZERO));
            original.changeDimension(new DimensionTransition(level, Vec3.ZERO));
            // The host's player is the respawned one from now on, as the game's is.
            host.serverPlayer = host.server.getPlayerList().respawn(original, false);
            // The award goes to the respawned player's advancements, and the listener records only
            // the advancement's id.
            host.serverPlayer.getAdvancements().award(new AdvancementHolder(advancement), "mined");
        } finally {
            PlayerEvents.TRAVEL_TO_DIMENSION.unregister(stay);
            PlayerEvents.CHANGE_DIMENSION.unregister(changed);
            PlayerEvents.CLONE.unregister(clone);
            PlayerEvents.RESPAWN.unregister(respawn);
            PlayerEvents.ADVANCEMENT_EARNED.unregister(earned);
        }
        // Respawning with false is seen by CLONE as the original, the new player and died true,
        // and by RESPAWN as the new player with fromEnd false.
        assertEquals(List.of(Level.NETHER, Level.OVERWORLD, List.of(original, host.serverPlayer, true),
                List.of(host.serverPlayer, false), advancement), seen);
    }

    @Test
    void playerListenersSeeCraftingSmeltingAndFishingAndRefuseHarvests() {
        BlockPos pos = new BlockPos(48, 64, 40);
        CraftingMenu table = new CraftingMenu(1, host.serverPlayer.getInventory());
        AbstractFurnaceBlockEntity furnace = new AbstractFurnaceBlockEntity(null, BlockPos.ZERO, Blocks.AIR.defaultBlockState()) {
        };
        List<Object> seen = new ArrayList<>();
        // Records the item in the grid's first slot when the result is taken, here ORE_ITEM.
        PlayerEvents.Crafted crafted = (player, stack, grid) -> seen.add(grid.getItem(0).getItem());
        PlayerEvents.Smelted smelted = (player, stack, container) -> seen.add(container);
        PlayerEvents.ItemFished fished = (player, hook, items) -> items.add(new ItemStack(GEM));
        PlayerEvents.HarvestCheck noDrops = (player, state, at, canHarvest) -> EventResultHolder.interrupt(false);
        PlayerEvents.CRAFTED.register(crafted);
        PlayerEvents.SMELTED.register(smelted);
        PlayerEvents.ITEM_FISHED.register(fished);
        PlayerEvents.HARVEST_CHECK.register(noDrops);
        try {
            table.setItem(1, 0, new ItemStack(ORE_ITEM));
            // Taking from the table's result slot is what reports the craft.
            table.getSlot(0).onTake(host.serverPlayer, new ItemStack(GEM));
            // The furnace menu is opened for the player through open; taking from its RESULT_SLOT
            // reports the smelt, with the furnace itself as the container.
            open(containerId -> new AbstractFurnaceMenu(null, containerId, furnace) {
            }).getSlot(AbstractFurnaceMenu.RESULT_SLOT).onTake(host.serverPlayer, new ItemStack(GEM));
            // Retrieving the hook with an empty rod fires ITEM_FISHED; the gem the listener adds
            // is expected as one item entity inside the player's box.
            new FishingHook(host.serverPlayer).retrieve(ItemStack.EMPTY);
            List<Entity> caught = level.getEntities(null, host.serverPlayer.getBoundingBox(),
                    entity -> entity instanceof ItemEntity item && item.getItem().is(GEM));
            caught.forEach(Entity::discard);
            assertEquals(1, caught.size());
            level.setBlock(pos, ORE.defaultBlockState(), 3);
            // The harvest check answering false leaves the broken ore with no item and no
            // experience orb either.
            assertEquals(List.of(), dropsOfBreaking(pos));
        } finally {
            PlayerEvents.CRAFTED.unregister(crafted);
            PlayerEvents.SMELTED.unregister(smelted);
            PlayerEvents.ITEM_FISHED.unregister(fished);
            PlayerEvents.HARVEST_CHECK.unregister(noDrops);
        }
        assertEquals(List.of(ORE_ITEM, furnace), seen);
    }

    @Test
    void merchantListenersChangeTheOffersThePlayerGets() {
        MerchantOffers offers = new MerchantOffers();
        offers.add(new MerchantOffer(new ItemStack(GEM), new ItemStack(ORE_ITEM)));
        Merchant merchant = new Merchant() {
            @Override
            public Player getTradingPlayer() {
                return host.serverPlayer;
            }

            @Override
            public MerchantOffers getOffers() {
                return offers;
            }
        };
        // Replaces the first offer in the list the listener is given with one that costs nothing.
        MerchantEvents.Offers free = (player, trader, own) -> own.set(0, new MerchantOffer(ItemStack.EMPTY, new ItemStack(ORE_ITEM)));
        MerchantEvents.OFFERS.register(free);
        try {
            AbstractContainerMenu menu = open(containerId -> new MerchantMenu(containerId, host.serverPlayer.getInventory(), merchant));
            // Sends the merchant's own offers; the listener works on the list the player receives.
            host.serverPlayer.sendMerchantOffers(menu.containerId, merchant.getOffers(), 1, 0, true, true);
        } finally {
            MerchantEvents.OFFERS.unregister(free);
        }
        MerchantOffers own = ((MerchantMenu) host.serverPlayer.containerMenu).getOffers();
        // The open menu and the packet share the one changed list, while the merchant's list keeps
        // its gem cost, so the listener edits a separate list.
        assertTrue(own.get(0).costA().isEmpty());
        assertSame(own, ((ClientboundMerchantOffersPacket) host.player.connection.received.getLast()).offers());
        assertFalse(offers.get(0).costA().isEmpty());
    }

    /** Opens the menu for the player, as the game opens a block's or a merchant's; {@return the open menu} */
    private AbstractContainerMenu open(IntFunction<AbstractContainerMenu> menu) {
        // createMenu passes the game's container id to the supplied function, so the menu built
        // there carries the id the player's open menu uses.
        host.serverPlayer.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("menu");
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
                return menu.apply(containerId);
            }
        });
        // Read back from the player, so the caller gets the menu that was actually opened.
        return host.serverPlayer.containerMenu;
    }

    @Test
    void tooltipAppendListenersAddLinesBeforeTheAdvancedOnes() {
        ItemTooltipEvents.Append append = (stack, context, player, flag, lines) -> lines.add(Component.literal("appended"));
        ItemTooltipEvents.APPEND.register(append);
        try {
            var lines = new ItemStack(ORE_ITEM).getTooltipLines(Item.TooltipContext.EMPTY, host.player, TooltipFlag.ADVANCED);
            // With ADVANCED the first line is the id and the last is "count 1"; the appended line
            // sits between them, before the advanced lines.
            assertEquals(List.of("coolcatcore_test:ore", "appended", "count 1"), lines.stream().map(Component::getString).toList());
        } finally {
            ItemTooltipEvents.APPEND.unregister(append);
        }
    }
}
