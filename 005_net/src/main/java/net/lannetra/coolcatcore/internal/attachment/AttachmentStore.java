/*
 * Keeps a mutable map from attachment to value for one owner, and on the server side reacts to
 * every change. Persistent changes run the dirty listener, and synced changes are sent to each
 * player who sees the owner. A Trackable value gets a change listener when stored and loses it
 * when replaced or removed, so editing it in place also reports a change. The map is guarded by
 * the store's monitor, while listeners and network sends run outside it, on a snapshot or a single
 * read. Client stores only hold what receive delivers and never report changes.
 */
package net.lannetra.coolcatcore.internal.attachment;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentHolder;
import net.lannetra.coolcatcore.api.attachment.AttachmentRegistry;
import net.lannetra.coolcatcore.api.attachment.Trackable;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.internal.mixin.ChunkMapAccessor;
import net.lannetra.coolcatcore.internal.mixin.TrackedEntityAccessor;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The attachments of one entity, block entity, level or server: the values, their saving and their
 * syncing to the players watching the owner.
 */
public final class AttachmentStore implements AttachmentHolder {
    /**
     * Whatever object was passed in. Its runtime type decides the side, the sync target and the
     * set of watching players.
     */
    private final Object owner;
    private final boolean clientSide;
    /**
     * Kept in insertion order, so saving and syncing visit values in the order they were first
     * stored; replacing a value keeps its place.
     */
    private final Map<Attachment<?>, Object> values = new LinkedHashMap<>();
    /**
     * There is at most one listener; a later onDirty call replaces the earlier one.
     */
    @Nullable
    private Runnable dirtyListener;

    public AttachmentStore(Object owner) {
        this(owner, sideOf(owner));
    }

    AttachmentStore(Object owner, boolean clientSide) {
        this.owner = owner;
        this.clientSide = clientSide;
    }

    private static boolean sideOf(Object owner) {
        if (owner instanceof Entity entity) return entity.level().isClientSide();
        // A block entity with no level yet counts as server side, and so does any owner that is
        // not an entity, block entity or level, such as the server.
        if (owner instanceof BlockEntity blockEntity) return blockEntity.getLevel() != null && blockEntity.getLevel().isClientSide();
        if (owner instanceof Level level) return level.isClientSide();
        return false;
    }

    @Override
    public Object owner() {
        return owner;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public boolean isValid() {
        // Entities and block entities turn invalid once removed; every other owner counts as
        // valid.
        if (owner instanceof Entity entity) return !entity.isRemoved();
        if (owner instanceof BlockEntity blockEntity) return !blockEntity.isRemoved();
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Attachment<T> type) {
        // A missing value is created from the default and stored, so later calls return the same
        // object and in-place edits of a Trackable default are reported. Storing the default does
        // not call changed, so it is neither marked dirty nor synced.
        if (!values.containsKey(type)) {
            store(type, type.createDefault());
        }
        return (T) values.get(type);
    }

    @Override
    public <T> void set(Attachment<T> type, T value) {
        synchronized (this) {
            store(type, value);
        }
        // The store step runs under the lock, but changed runs after the lock is released, so the
        // dirty listener and network sends never run while this monitor is held.
        changed(type);
    }

    @Override
    public <T> void modify(Attachment<T> type, Consumer<T> mutator) {
        // The live stored value is edited in place, with the default created first if it is
        // absent, and the change is then reported.
        mutator.accept(get(type));
        changed(type);
    }

    @Override
    public void markDirty(Attachment<?> type) {
        changed(type);
    }

    @Override
    public synchronized boolean has(Attachment<?> type) {
        return values.containsKey(type);
    }

    @Override
    public void reset(Attachment<?> type) {
        synchronized (this) {
            // The removed value's listener is cleared, so later edits to an object the caller
            // still holds no longer report here. The changed call then syncs a null value, which
            // clients treat as a removal.
            if (values.remove(type) instanceof Trackable trackable) {
                trackable.setChangeListener(null);
            }
        }
        changed(type);
    }

    @Override
    public synchronized Set<Attachment<?>> attachments() {
        // The result is a copy, so callers can iterate over it while the store keeps changing.
        return Collections.unmodifiableSet(Set.copyOf(values.keySet()));
    }

    /** Calls {@code listener} whenever a persistent value changed. */
    public void onDirty(Runnable listener) {
        this.dirtyListener = listener;
    }

    /** Stores a value received from the server, without marking or syncing it. */
    synchronized void receive(Attachment<?> type, @Nullable Object value) {
        // A null from the server means the value was reset, so the key is dropped rather than
        // stored as null.
        if (value == null) {
            values.remove(type);
        } else {
            // The store step may attach a Trackable listener, but changed returns at once on a
            // client store, so nothing is sent back.
            store(type, value);
        }
    }

    private <T> void store(Attachment<T> type, Object value) {
        Object previous = values.put(type, value);
        // A replaced Trackable stops reporting to this store. Storing the same object again is not
        // cleared, because the next step sets its listener anyway.
        if (previous instanceof Trackable trackable && previous != value) {
            trackable.setChangeListener(null);
        }
        if (value instanceof Trackable trackable) {
            trackable.setChangeListener(() -> changed(type));
        }
    }

    private void changed(Attachment<?> type) {
        // Client stores never mark dirty or sync; their values come only from the server.
        if (clientSide) {
            return;
        }
        if (type.isPersistent() && dirtyListener != null) {
            dirtyListener.run();
        }
        if (type.isSynced()) {
            Object value;
            synchronized (this) {
                // The current value is read rather than passed in, so after a reset the null is
                // sent and clients drop their copy.
                value = values.get(type);
            }
            for (ServerPlayer player : watchers()) {
                sync(player, type, value);
            }
        }
    }

    /** Sends the synced values {@code player} may see. */
    void syncAll(ServerPlayer player) {
        Map<Attachment<?>, Object> snapshot;
        synchronized (this) {
            snapshot = new LinkedHashMap<>(values);
        }
        snapshot.forEach((type, value) -> {
            // Non-synced values are skipped here; the policy check in sync decides for each player
            // which synced values go out.
            if (type.isSynced()) sync(player, type, value);
        });
    }

    private void sync(ServerPlayer player, Attachment<?> type, @Nullable Object value) {
        var target = AttachmentSyncPayload.Target.of(owner);
        // Nothing is sent when Target cannot name the owner, when the attachment's policy hides it
        // from this player, or when the player's client cannot receive this payload type.
        if (target != null && type.syncPolicy().shouldSync(owner, player)
                && Network.canPlayerReceive(player, AttachmentSyncPayload.TYPE)) {
            Network.sendToPlayer(player, new AttachmentSyncPayload(target, type, value));
        }
    }

    /** The players that see the owner. */
    private List<ServerPlayer> watchers() {
        List<ServerPlayer> players = new ArrayList<>();
        if (owner instanceof Entity entity && entity.level() instanceof ServerLevel level) {
            // A player owner is added explicitly, so its own synced attachments reach its client
            // as well as the clients tracking it.
            if (entity instanceof ServerPlayer self) {
                players.add(self);
            }
            // Looks up the chunk map's tracker for this entity id; with no tracker, only the
            // player itself, if any, receives updates.
            var tracked = ((ChunkMapAccessor) level.getChunkSource().chunkMap).coolcatlib$getEntityMap().get(entity.getId());
            if (tracked != null) {
                for (ServerPlayerConnection connection : ((TrackedEntityAccessor) tracked).coolcatlib$getSeenBy()) {
                    players.add(connection.getPlayer());
                }
            }
        } else if (owner instanceof BlockEntity blockEntity && blockEntity.getLevel() instanceof ServerLevel level) {
            // Takes every player whose view includes the block entity's chunk; false asks for all
            // of them, not just those at the edge of view distance.
            players.addAll(level.getChunkSource().chunkMap.getPlayers(new ChunkPos(blockEntity.getBlockPos()), false));
        } else if (owner instanceof ServerLevel level) {
            players.addAll(level.players());
        } else if (owner instanceof MinecraftServer server) {
            players.addAll(server.getPlayerList().getPlayers());
        }
        // The list is empty for any other owner, such as the client instance, so changes to that
        // owner are not sent anywhere.
        return players;
    }

    // -- Saving ---------------------------------------------------------------------------

    /** Reads the persistent values saved in {@code tag}; unknown or unreadable ones are skipped. */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // Each key is parsed as an id; keys that do not parse, name no attachment, or name a
        // non-persistent one are skipped.
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            Attachment<?> type = id == null ? null : AttachmentRegistry.find(id);
            if (type == null || !type.isPersistent()) {
                continue;
            }
            // A value that fails to parse is dropped and any existing value stays. Loading stores
            // values without calling changed, so it neither marks dirty nor syncs.
            type.codec().parse(ops, tag.get(key)).result().ifPresent(value -> {
                synchronized (this) {
                    store(type, value);
                }
            });
        }
    }

    /** Writes the persistent values into {@code tag}. */
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        values.forEach((type, value) -> {
            if (type.isPersistent()) {
                // A value whose encoding fails is left out, so a single bad value cannot fail the
                // whole save. Keys are ids written as strings, which load parses back.
                encode(type, value, ops).ifPresent(encoded -> tag.put(type.id().toString(), encoded));
            }
        });
        return tag;
    }

    /**
     * Copies the values of {@code other} that {@code filter} accepts; persistent values are copied
     * through their codec, so the two stores do not share them.
     */
    public void copyFrom(AttachmentStore other, Predicate<Attachment<?>> filter, HolderLookup.Provider registries) {
        Map<Attachment<?>, Object> snapshot;
        // Only the other store is locked while its map is copied, and this store only around each
        // store call. The two monitors are never held together, so copies in opposite directions
        // cannot wait on each other.
        synchronized (other) {
            snapshot = new LinkedHashMap<>(other.values);
        }
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        snapshot.forEach((type, value) -> {
            if (!filter.test(type)) return;
            // Persistent values go through encode and then parse, which gives an independent
            // object; non-persistent values are shared by reference. A value that fails either
            // step becomes null and is skipped.
            Object copy = type.isPersistent()
                    ? encode(type, value, ops).flatMap(tag -> type.codec().parse(ops, tag).result()).orElse(null)
                    : value;
            if (copy != null) {
                synchronized (this) {
                    store(type, copy);
                }
                // Each copied value is reported like a set, so on a server store it marks dirty
                // and syncs.
                changed(type);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> java.util.Optional<Tag> encode(Attachment<T> type, Object value, DynamicOps<Tag> ops) {
        // The cast relies on each value being stored under its own attachment; an encoding error
        // becomes an empty Optional.
        return type.codec().encodeStart(ops, (T) value).result();
    }
}
