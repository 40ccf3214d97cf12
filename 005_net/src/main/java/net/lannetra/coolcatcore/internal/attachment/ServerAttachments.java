package net.lannetra.coolcatcore.internal.attachment;

import net.lannetra.coolcatcore.api.attachment.AttachmentHolder;
import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The attachment stores of levels and of the server, kept in the levels' saved data, and the client's
 * copy of the server's ones.
 */
public final class ServerAttachments {
    /** The key of the attachments in an entity's or block entity's saved data. */
    public static final String SAVED_KEY = "coolcatlib:attachments";

    @Nullable
    private static AttachmentStore clientGlobal;

    private ServerAttachments() {
    }

    /** Joins syncing to the start: the client receives values, a joining player gets the current ones. */
    public static void init() {
        Network.registerClientbound(AttachmentSyncPayload.TYPE, AttachmentSyncPayload.STREAM_CODEC,
                (payload, context) -> context.queue(() -> receive(payload)));
        PlayerEvents.JOIN.register(ServerAttachments::syncJoined);
    }

    /** The server's attachments on the server; their synced copy on the client. */
    public static AttachmentHolder global(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return AttachmentHolder.of(serverLevel.getServer());
        }
        return clientGlobal();
    }

    static synchronized AttachmentStore clientGlobal() {
        if (clientGlobal == null) {
            clientGlobal = new AttachmentStore(Minecraft.getInstance(), true);
        }
        return clientGlobal;
    }

    /** Forgets the client's copies when the player leaves the world. */
    public static synchronized void clearClient() {
        clientGlobal = null;
    }

    /** {@code current}, or the store saved with {@code level}, or {@code null} when it has none yet. */
    @Nullable
    public static AttachmentStore existingLevel(ServerLevel level, @Nullable AttachmentStore current) {
        if (current != null) {
            return current;
        }
        var data = level.getDataStorage().get(AttachmentSavedData.FACTORY, AttachmentSavedData.LEVEL_ID);
        return data == null ? null : data.bind(new AttachmentStore(level), level.registryAccess());
    }

    /** {@code current}, or the store saved with {@code level}, created when it has none yet. */
    public static AttachmentStore level(ServerLevel level, @Nullable AttachmentStore current) {
        if (current != null) {
            return current;
        }
        return level.getDataStorage().computeIfAbsent(AttachmentSavedData.FACTORY, AttachmentSavedData.LEVEL_ID)
                .bind(new AttachmentStore(level), level.registryAccess());
    }

    /** {@code current}, or the server's store saved with the overworld, or {@code null} when it has none yet. */
    @Nullable
    public static AttachmentStore existingServer(MinecraftServer server, @Nullable AttachmentStore current) {
        if (current != null) {
            return current;
        }
        var data = server.overworld().getDataStorage().get(AttachmentSavedData.FACTORY, AttachmentSavedData.SERVER_ID);
        return data == null ? null : data.bind(new AttachmentStore(server), server.registryAccess());
    }

    /** {@code current}, or the server's store saved with the overworld, created when it has none yet. */
    public static AttachmentStore server(MinecraftServer server, @Nullable AttachmentStore current) {
        if (current != null) {
            return current;
        }
        return server.overworld().getDataStorage().computeIfAbsent(AttachmentSavedData.FACTORY, AttachmentSavedData.SERVER_ID)
                .bind(new AttachmentStore(server), server.registryAccess());
    }

    /** Writes the persistent values of {@code store}, if any, into its entity's or block entity's saved data. */
    public static void saveWith(@Nullable AttachmentStore store, CompoundTag tag, HolderLookup.Provider registries) {
        if (store == null) {
            return;
        }
        CompoundTag saved = store.save(new CompoundTag(), registries);
        if (!saved.isEmpty()) {
            tag.put(SAVED_KEY, saved);
        }
    }

    /** Reads the persistent values saved in an entity's or block entity's data into its store. */
    public static void loadWith(AttachmentStoreAccess owner, CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.get(SAVED_KEY) instanceof CompoundTag saved) {
            owner.coolcatlib$getOrCreateAttachments().load(saved, registries);
        }
    }

    private static void syncJoined(ServerPlayer player) {
        var server = ((AttachmentStoreAccess) player.getServer()).coolcatlib$getAttachments();
        if (server != null) server.syncAll(player);
        var level = ((AttachmentStoreAccess) player.serverLevel()).coolcatlib$getAttachments();
        if (level != null) level.syncAll(player);
        var own = ((AttachmentStoreAccess) player).coolcatlib$getAttachments();
        if (own != null) own.syncAll(player);
    }

    private static void receive(AttachmentSyncPayload payload) {
        AttachmentStore store = payload.target().clientStore(Minecraft.getInstance().level);
        if (store != null) {
            store.receive(payload.attachment(), payload.value());
        }
    }

    /** The server's player data folder, as the server mixin exposes it. */
    public interface PlayerDataAccess {
        PlayerDataStorage coolcatlib$playerData();
    }
}
