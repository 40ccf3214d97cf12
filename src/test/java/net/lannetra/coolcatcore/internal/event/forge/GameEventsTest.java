package net.lannetra.coolcatcore.internal.event.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.client.ItemTooltipEvents;
import net.lannetra.coolcatcore.api.event.v2.common.BlockEvents;
import net.lannetra.coolcatcore.api.event.v2.common.EnchantEvents;
import net.lannetra.coolcatcore.api.event.v2.common.EntityEvents;
import net.lannetra.coolcatcore.api.event.v2.common.LivingEvents;
import net.lannetra.coolcatcore.api.event.v2.common.LootEvents;
import net.lannetra.coolcatcore.api.event.v2.common.RecipeEvents;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.lannetra.coolcatcore.api.event.v2.core.EventResultHolder;
import net.lannetra.example.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The program's events, fired where the started game places, breaks, spawns, crafts and shows tooltips. */
class GameEventsTest {
    private static final ResourceLocation ORE_ID = ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "ore");
    /** Drops itself (its loot table is test data) and 3 experience. */
    private static final Block ORE = BuiltInRegistries.BLOCK.register(ORE_ID, new Block() {
        @Override
        public int getExpDrop(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
            return 3;
        }
    });
    private static final Item ORE_ITEM = BuiltInRegistries.ITEM.register(ORE_ID, new BlockItem(ORE));
    private static final Item GEM = new Item();

    private final ExampleHost host = ExampleHost.start(null);
    private final ServerLevel level = host.server.overworld();

    @Test
    void blockListenersRefusePlacingAndTramplingAndChangeTheDrops() {
        BlockPos pos = new BlockPos(40, 64, 40);
        BlockEvents.Place refuse = (at, where, state, entity, stack) -> EventResult.INTERRUPT;
        BlockEvents.Trample keep = (at, where, state, entity) -> EventResult.INTERRUPT;
        BlockEvents.PLACE.register(refuse);
        BlockEvents.TRAMPLE.register(keep);
        EnderMan enderman = new EnderMan(new EntityType<>("enderman"), level);
        try {
            assertFalse(((BlockItem) ORE_ITEM).place(new BlockPlaceContext(level, host.serverPlayer, new ItemStack(ORE_ITEM), pos)));
            enderman.setPos(40.5, 64, 40.5);
            enderman.setCarriedBlock(ORE.defaultBlockState());
            level.addFreshEntity(enderman);
            host.tick(1);
            assertTrue(level.getBlockState(pos).isAir());
            FarmBlock farmland = new FarmBlock();
            level.setBlock(pos, farmland.defaultBlockState(), 3);
            farmland.fallOn(level, farmland.defaultBlockState(), pos, host.serverPlayer, 2.0F);
            assertTrue(level.getBlockState(pos).is(farmland));
        } finally {
            BlockEvents.PLACE.unregister(refuse);
            BlockEvents.TRAMPLE.unregister(keep);
            enderman.discard();
        }
        assertTrue(((BlockItem) ORE_ITEM).place(new BlockPlaceContext(level, host.serverPlayer, new ItemStack(ORE_ITEM), pos)));
        BlockEvents.Drops drops = (at, where, state, breaker, tool, items, experience) -> {
            if (breaker == host.serverPlayer) items.add(new ItemStack(GEM));
            experience.add(2);
        };
        BlockEvents.DROPS.register(drops);
        try {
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
            loot.set(0, new ItemStack(GEM));
        };
        LootEvents.MODIFY.register(modify);
        try {
            level.setBlock(pos, ORE.defaultBlockState(), 3);
            assertEquals(List.of(GEM, 3), dropsOfBreaking(pos));
        } finally {
            LootEvents.MODIFY.unregister(modify);
        }
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "blocks/ore")), tables);
    }

    /** Breaks the block as the player and {@return what it dropped: items, and experience amounts}; they are removed. */
    private List<Object> dropsOfBreaking(BlockPos pos) {
        assertTrue(host.serverPlayer.gameMode.destroyBlock(pos));
        List<Entity> dropped = level.getEntities(null, new AABB(pos),
                entity -> entity instanceof ItemEntity || entity instanceof ExperienceOrb);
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
            assertFalse(host.serverPlayer.addEffect(new MobEffectInstance("poison", 100, 0), null));
            assertTrue(host.serverPlayer.addEffect(new MobEffectInstance("speed", 100, 0), null));
            assertEquals(List.of("speed"), host.serverPlayer.getActiveEffects().stream().map(MobEffectInstance::effect).toList());
            host.serverPlayer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(GEM));
            host.tick(1);
            EnderMan spawned = EntityType.Builder.of(EnderMan::new, MobCategory.MONSTER).build("enderman").spawn(level, BlockPos.ZERO, MobSpawnType.SPAWN_EGG);
            assertNull(level.getEntity(spawned.getId()));
        } finally {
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
        AbstractFurnaceBlockEntity furnace = new AbstractFurnaceBlockEntity(null, BlockPos.ZERO, Blocks.AIR.defaultBlockState()) {
        };
        List<Object> askedFor = new ArrayList<>();
        RecipeEvents.Match refuse = (at, recipe, blockEntity, player) -> {
            askedFor.add(blockEntity != null ? blockEntity : player);
            return EventResult.INTERRUPT;
        };
        RecipeEvents.CraftResult replace = (player, recipe, input, result) -> EventResultHolder.interrupt(new ItemStack(ORE_ITEM, 4));
        host.server.getRecipeManager().replaceRecipes(List.of(
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "gem"), crafting),
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("coolcatcore_test", "gem_smelting"), smelting)));
        CraftingMenu table = new CraftingMenu(1, host.serverPlayer.getInventory());
        RecipeEvents.MATCH.register(refuse);
        try {
            table.setItem(1, 0, new ItemStack(ORE_ITEM));
            assertTrue(table.getSlot(0).getItem().isEmpty());
            furnace.setItem(0, new ItemStack(ORE_ITEM));
            AbstractFurnaceBlockEntity.serverTick(level, BlockPos.ZERO, furnace.getBlockState(), furnace);
            assertTrue(furnace.getItem(2).isEmpty());
            RecipeEvents.MATCH.unregister(refuse);
            RecipeEvents.CRAFT_RESULT.register(replace);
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
    void tooltipAppendListenersAddLinesBeforeTheAdvancedOnes() {
        ItemTooltipEvents.Append append = (stack, context, player, flag, lines) -> lines.add(Component.literal("appended"));
        ItemTooltipEvents.APPEND.register(append);
        try {
            var lines = new ItemStack(ORE_ITEM).getTooltipLines(Item.TooltipContext.EMPTY, host.player, TooltipFlag.ADVANCED);
            assertEquals(List.of("coolcatcore_test:ore", "appended", "count 1"), lines.stream().map(Component::getString).toList());
        } finally {
            ItemTooltipEvents.APPEND.unregister(append);
        }
    }
}
