/*
 * Registers, on the first config build, everything that carries config values between server and
 * client: the sync payload for both the play and configuration phases, the startup payloads
 * offered to connecting clients, the handler for client edits, a join listener and a server-stop
 * listener. Edits arrive as UpdatePayload, are decoded and validated value by value, then applied,
 * broadcast and saved through ConfigImpl.
 */
package net.lannetra.coolcatcore.internal.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.lannetra.coolcatcore.api.config.type.ValidationResult;
import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerLifecycleEvents;
import net.lannetra.coolcatcore.api.hooks.ServerLifecycleHooks;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.internal.config.client.ClientConfigManager;
import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of configs: sends startup values to connecting clients before they join and server values to joining
 * players, takes edits from permitted ones.
 */
public final class ConfigNetwork {
    /** The permission level needed to change a server config from a client. */
    public static final int EDIT_PERMISSION = 2;

    /**
     * Set by the first init, so the handlers are registered once no matter how many configs are
     * built.
     */
    private static boolean initialized;

    private ConfigNetwork() {}

    static void init() {
        if (initialized) return;
        initialized = true;
        Network.registerClientbound(SyncPayload.TYPE, SyncPayload.STREAM_CODEC,
                (payload, context) -> context.queue(() -> ClientConfigManager.receive(payload.config(), payload.values())));
        // The same payload and codec serve the configuration phase, where startup values arrive
        // and the receiver is also given a disconnect handler.
        CommonServices.get().registerConfigurationClientbound(SyncPayload.TYPE, SyncPayload.STREAM_CODEC,
                (payload, disconnectHandler) -> ClientConfigManager.receiveStartup(payload.config(), payload.values(), disconnectHandler));
        // The supplier runs whenever configuration payloads are gathered, so each connecting
        // client gets the startup configs' live values of that moment.
        CommonServices.get().addConfigurationPayloads(() -> ConfigImpl.all().stream()
                .filter(config -> config.scope() == ConfigScope.STARTUP)
                .<CustomPacketPayload>map(config -> new SyncPayload(config.id(), config.liveValues()))
                .toList());
        Network.registerServerbound(UpdatePayload.TYPE, UpdatePayload.STREAM_CODEC, (payload, context) -> {
            // Packets whose sender is not a server player are dropped.
            if (context.getPlayer() instanceof ServerPlayer player) context.queue(() -> update(player, payload));
        });
        PlayerEvents.JOIN.register(player -> {
            for (ConfigImpl config : ConfigImpl.all()) {
                // Only server configs go out on join; startup ones were sent during configuration.
                if (config.scope() == ConfigScope.SERVER) send(player, config);
            }
        });
        // A server stop counts as a world reload, so WORLD values waiting for it take effect then.
        ServerLifecycleEvents.STOPPED.register(server -> ConfigImpl.worldReloaded());
    }

    private static void send(ServerPlayer player, ConfigImpl config) {
        // Players whose client did not register the sync channel are skipped.
        if (Network.canPlayerReceive(player, SyncPayload.TYPE)) {
            Network.sendToPlayer(player, new SyncPayload(config.id(), config.liveValues()));
        }
    }

    /** A server config changed: every player gets its new values. */
    static void broadcast(ConfigImpl config) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server there is nobody to send to.
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) send(player, config);
    }

    /** A client's changes to a server config: taken from permitted players, each value checked. */
    private static void update(ServerPlayer player, UpdatePayload payload) {
        ConfigImpl config = ConfigImpl.byId(payload.config());
        // Unknown ids, non-server configs and players below the edit level are ignored without a
        // reply.
        if (config == null || config.scope() != ConfigScope.SERVER || !player.hasPermissions(EDIT_PERMISSION)) return;
        Map<ConfigValueImpl<?>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : payload.changes().entrySet()) {
            ConfigValueImpl<?> value = config.value(entry.getKey());
            if (value == null) continue;
            ValidationResult<?> result = value.decode(entry.getValue());
            // A refused value is logged and skipped while the sender's other values still apply.
            if (result.isError()) {
                CoolCatCore.LOGGER.warn("{} sent a refused value for {}: {}", player.getScoreboardName(), value.path(),
                        result.message().orElseThrow().getString());
                continue;
            }
            changes.put(value, result.value());
        }
        // With nothing valid left, nothing is saved or sent.
        if (changes.isEmpty()) return;
        // applyChanges broadcasts to every player, the sender included, before the file is saved.
        config.applyChanges(changes);
        config.save();
    }

    /** The server's values of a config, by path. */
    public record SyncPayload(String config, JsonObject values) implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE = new Type<>(CoolCatCore.rl("config_sync"));
        /**
         * Built on the plain FriendlyByteBuf so the codec also works in the configuration phase;
         * the values travel as one JSON string.
         */
        public static final StreamCodec<FriendlyByteBuf, SyncPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUtf(payload.config);
                    buf.writeUtf(payload.values.toString());
                },
                buf -> new SyncPayload(buf.readUtf(), JsonParser.parseString(buf.readUtf()).getAsJsonObject()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A client's changes to a server config, by path. */
    public record UpdatePayload(String config, JsonObject changes) implements CustomPacketPayload {
        public static final Type<UpdatePayload> TYPE = new Type<>(CoolCatCore.rl("config_update"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UpdatePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUtf(payload.config);
                    buf.writeUtf(payload.changes.toString());
                },
                buf -> new UpdatePayload(buf.readUtf(), JsonParser.parseString(buf.readUtf()).getAsJsonObject()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
