/*
 * Defines attachments on one AttachmentRegistry and checks how they behave on players, levels, the
 * server, mobs, block entities and item stacks. The tests cover which clients receive synced
 * values after a tick under each SyncPolicy, and which values are saved and read back through
 * saved data and level reloads. They also cover how in-place edits of Trackable values mark a
 * store dirty, what copyFrom carries over, and how stacks keep values in the registry's bundle
 * component. Registries are unique per mod id, and attachments are unique per id.
 */
package net.lannetra.coolcatcore.internal.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentHolder;
import net.lannetra.coolcatcore.api.attachment.AttachmentRegistry;
import net.lannetra.coolcatcore.api.attachment.SyncPolicy;
import net.lannetra.coolcatcore.api.attachment.Trackable;
import net.lannetra.coolcatcore.api.registry.BlockEntityTypes;
import net.lannetra.coolcatcore.api.registry.DeferredRegister;
import net.lannetra.coolcatcore.api.registry.RegistryEntry;
import net.lannetra.example.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** Attachments of entities, block entities, levels, the server and item stacks: synced by their policy and saved. */
class AttachmentStoreTest {
    /**
     * Var-int codec shared by the synced Integer attachments.
     */
    static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    /**
     * Created once for the class; creating it again with this mod id throws, as the last test
     * checks.
     */
    static final AttachmentRegistry REGISTRY = AttachmentRegistry.create("attachmenttest");
    /**
     * MANA defaults to 0 and is saved, sent only to the holder's own client and kept on death.
     */
    static final Attachment<Integer> MANA = REGISTRY.builder("mana", () -> 0)
            .persistent(Codec.INT).synced(INT, SyncPolicy.SELF).copyOnDeath().build();
    /**
     * Synced to tracking clients but not persistent, so it never appears in saved data.
     */
    static final Attachment<Integer> SEEN_BY_OTHERS = REGISTRY.builder("seen_by_others", () -> 0)
            .synced(INT, SyncPolicy.TRACKING).build();
    /**
     * Persistent and synced to every client.
     */
    static final Attachment<Integer> WEATHER = REGISTRY.builder("weather", () -> 0)
            .persistent(Codec.INT).synced(INT, SyncPolicy.ALL).build();
    /**
     * Saved as a plain int through xmap: reading wraps the int in a new Counter, and writing takes
     * its value.
     */
    static final Attachment<Counter> COUNTER = REGISTRY.builder("counter", Counter::new)
            .persistent(Codec.INT.xmap(Counter::new, counter -> counter.value)).build();

    /**
     * Started for each test, since JUnit makes a new instance per test method.
     */
    private final ExampleHost host = ExampleHost.start(null);

    @Test
    void valuesReachTheClientsTheirPolicyPicks() {
        AttachmentHolder.of(host.serverPlayer).set(MANA, 7);
        AttachmentHolder.of(host.serverPlayer).set(SEEN_BY_OTHERS, 3);
        AttachmentHolder.global(host.server.overworld()).set(WEATHER, 2);
        // global and of on the same level are separate stores, so 2 and 5 arrive side by side.
        AttachmentHolder.of(host.server.overworld()).set(WEATHER, 5);
        host.tick(1);

        assertEquals(7, AttachmentHolder.of(host.player).get(MANA));
        // TRACKING does not reach the holder's own client, so the player's client has no value.
        assertFalse(AttachmentHolder.of(host.player).has(SEEN_BY_OTHERS));
        assertEquals(2, AttachmentHolder.global(host.minecraft.level).get(WEATHER));
        assertEquals(5, AttachmentHolder.of(host.minecraft.level).get(WEATHER));
        assertTrue(AttachmentHolder.of(host.player).isClientSide());

        // Resetting on the server removes the value on the client after a tick instead of sending
        // the default.
        AttachmentHolder.of(host.serverPlayer).reset(MANA);
        host.tick(1);
        assertFalse(AttachmentHolder.of(host.player).has(MANA));
    }

    @Test
    void levelValuesAreSavedWithTheLevelAndReadBack() throws Exception {
        AttachmentHolder.of(host.server.overworld()).set(WEATHER, 9);
        AttachmentHolder.of(host.server.overworld()).set(SEEN_BY_OTHERS, 4);
        // Writes the level's saved data to disk so that the file under world/data exists to copy.
        host.server.overworld().getDataStorage().save();

        Path folder = Files.createTempDirectory("attachments");
        Files.copy(FMLPaths.GAMEDIR.get().resolve("world/data/" + AttachmentSavedData.LEVEL_ID + ".dat"),
                folder.resolve(AttachmentSavedData.LEVEL_ID + ".dat"));
        // A fresh DimensionDataStorage loads the copied file, and binding it to a new store reads
        // back only persistent values: WEATHER 9, but no SEEN_BY_OTHERS.
        var data = new DimensionDataStorage(folder, RegistryAccess.EMPTY).get(AttachmentSavedData.FACTORY, AttachmentSavedData.LEVEL_ID);
        var store = data.bind(new AttachmentStore(host.server.overworld()), RegistryAccess.EMPTY);
        assertEquals(9, store.get(WEATHER));
        assertFalse(store.has(SEEN_BY_OTHERS));
    }

    /**
     * Constructed by the loader at host start, so its entity and block-entity types are bound
     * before any test runs.
     */
    @Mod(SavingMod.ID)
    public static class SavingMod {
        static final String ID = "coolcatcore_saving_test";
        static RegistryEntry<EntityType<EnderMan>> MOB;
        static RegistryEntry<BlockEntityType<Crate>> CRATE;

        public SavingMod(FMLJavaModLoadingContext context) {
            MOB = DeferredRegister.create(ID, Registries.ENTITY_TYPE)
                    .register("mob", () -> EntityType.Builder.of(EnderMan::new, MobCategory.MONSTER).build("mob"));
            CRATE = DeferredRegister.create(ID, Registries.BLOCK_ENTITY_TYPE)
                    .register("crate", () -> BlockEntityTypes.create(Crate::new));
        }
    }

    static final class Crate extends BlockEntity {
        Crate(BlockPos pos, BlockState state) {
            // Requires CRATE to be bound, so a Crate can be made only after SavingMod's entries
            // are registered.
            super(SavingMod.CRATE.get(), pos, state);
        }
    }

    @Test
    void mobAndBlockEntityValuesAreBackAfterSavingAndANewStart() {
        ServerLevel level = host.server.overworld();
        EnderMan mob = SavingMod.MOB.get().create(level);
        level.addFreshEntity(mob);
        BlockPos pos = new BlockPos(40, 64, 40);
        // The block entity is placed with air's state; it serves here only to carry attachments.
        level.setBlockEntity(new Crate(pos, Blocks.AIR.defaultBlockState()));
        try {
            AttachmentHolder.of(mob).set(MANA, 6);
            AttachmentHolder.of(level.getBlockEntity(pos)).set(MANA, 8);
            level.save();

            // A new start on the same game folder: the level is made anew and reads back what was saved.
            ServerLevel restarted = new ServerLevel(host.server);
            restarted.load();
            assertEquals(6, AttachmentHolder.of(restarted.getEntity(mob.getUUID())).get(MANA));
            assertEquals(8, AttachmentHolder.of(restarted.getBlockEntity(pos)).get(MANA));
        } finally {
            mob.discard();
            level.removeBlockEntity(pos);
        }
    }

    @Test
    void inPlaceChangesOfTrackableValuesMarkTheStoreDirty() {
        var store = new AttachmentStore(host.server);
        List<String> dirty = new ArrayList<>();
        store.onDirty(() -> dirty.add("dirty"));
        // Fetching COUNTER creates the default Counter and gives it a change listener, so
        // increment reports the store dirty without any set call.
        Counter counter = store.get(COUNTER);
        counter.increment();
        assertEquals(List.of("dirty"), dirty);

        store.reset(COUNTER);
        // The counter fetched before reset still reports to this store's dirty listener, as the
        // second entry shows.
        counter.increment();
        assertEquals(List.of("dirty", "dirty"), dirty);
    }

    @Test
    void copyingKeepsOnlyTheChosenValuesAndSharesNoneThatAreSaved() {
        var old = new AttachmentStore(host.server);
        old.set(MANA, 11);
        old.set(WEATHER, 1);
        old.get(COUNTER).increment();
        var fresh = new AttachmentStore(host.server);
        // The copyOnDeath filter picks MANA but not WEATHER, so fresh receives 11 and has no
        // weather value.
        fresh.copyFrom(old, Attachment::copyOnDeath, RegistryAccess.EMPTY);
        assertEquals(11, fresh.get(MANA));
        assertFalse(fresh.has(WEATHER));

        fresh.copyFrom(old, attachment -> true, RegistryAccess.EMPTY);
        assertEquals(1, fresh.get(COUNTER).value);
        // fresh gets its own Counter holding value 1 rather than sharing the old store's instance.
        assertNotSame(old.get(COUNTER), fresh.get(COUNTER));
    }

    @Test
    void itemStacksKeepTheirValuesInTheRegistryBundle() {
        var stack = new ItemStack(new Item());
        var holder = AttachmentHolder.of(stack);
        // get answers the default 0 without storing it, so has stays false.
        assertEquals(0, holder.get(MANA));
        assertFalse(holder.has(MANA));
        holder.set(MANA, 4);
        // The stack's value lives in the registry's bundle component.
        AttachmentBundle bundle = stack.get(REGISTRY.bundleComponent());
        assertEquals(4, bundle.get(MANA));
        // update replaces the bundle instead of editing it in place, so the earlier bundle object
        // is no longer the one on the stack.
        holder.update(MANA, mana -> mana + 1);
        assertEquals(5, AttachmentHolder.of(stack).get(MANA));
        assertNotSame(bundle, stack.get(REGISTRY.bundleComponent()));

        // Encoding the bundle to NBT and parsing it back must yield an equal bundle.
        var saved = REGISTRY.bundleComponent().codec().encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, stack.get(REGISTRY.bundleComponent()));
        assertEquals(stack.get(REGISTRY.bundleComponent()),
                REGISTRY.bundleComponent().codec().parse(net.minecraft.nbt.NbtOps.INSTANCE, saved.result().orElseThrow()).result().orElseThrow());

        holder.reset(MANA);
        // Resetting the last value removes the component altogether, leaving null.
        assertNull(stack.get(REGISTRY.bundleComponent()));
    }

    @Test
    void eachModHasOneRegistryAndEachIdOneAttachment() {
        // A second registry for the same mod id and a second attachment with an existing id both
        // throw; find returns the registered instance for an id.
        assertThrows(IllegalStateException.class, () -> AttachmentRegistry.create("attachmenttest"));
        assertThrows(IllegalStateException.class, () -> REGISTRY.builder("mana", () -> 1).build());
        assertSame(MANA, AttachmentRegistry.find(MANA.id()));
    }

    static final class Counter implements Trackable {
        int value;
        private Runnable listener;

        Counter() {
        }

        Counter(int value) {
            this.value = value;
        }

        void increment() {
            value++;
            // The listener stays null until a store supplies one, so a counter outside any store
            // just counts.
            if (listener != null) listener.run();
        }

        @Override
        public void setChangeListener(Runnable listener) {
            this.listener = listener;
        }
    }
}
