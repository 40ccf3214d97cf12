/*
 * Exercises the config API against a started ExampleHost. Builders define typed, range-checked
 * values, which can be grouped under pushed sections, and build() loads or writes a JSON file in
 * the platform config folder named after the mod id and config name. The tests cover saving and
 * rereading, versioned migrations, unparsable files, and the dependency and restart rules that
 * decide what get() returns. They also cover server and startup configs synced between the host's
 * client and server across ticks and reconnects.
 */
package net.lannetra.coolcatcore.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.config.type.ConfigTypes;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.lannetra.coolcatcore.internal.config.ConfigImpl;
import net.lannetra.coolcatcore.internal.config.ConfigNetwork;
import net.lannetra.coolcatcore.internal.config.client.ClientConfigManager;
import net.lannetra.coolcatcore.internal.platform.CommonServices;
import net.lannetra.coolcatcore.internal.platform.forge.ForgeRegistrations;
import net.lannetra.example.ExampleHost;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

class ConfigTest {
    enum Mode { QUIET, LOUD }

    /**
     * Reads the JSON a built config wrote; the cast relies on Config.builder producing a
     * ConfigImpl, which exposes the file path.
     */
    private static JsonObject file(Config config) throws IOException {
        return JsonParser.parseString(Files.readString(((ConfigImpl) config).file())).getAsJsonObject();
    }

    @Test
    void valuesAreValidatedSavedAndReadBack() throws IOException {
        ExampleHost.start(null);
        // A CLIENT config named "saved" keeps its values in coolcatcore_test-saved.json, following
        // the same naming the migration test writes by hand.
        Config.Builder builder = Config.builder("coolcatcore_test", "saved", ConfigScope.CLIENT);
        ConfigValue<Integer> count = builder.define("count", ConfigTypes.intRange(1, 10), 5).build();
        // Values defined between push("hud") and pop() are nested under a "hud" object in the
        // saved file, as the last assertion of this test reads back.
        builder.push("hud");
        ConfigValue<Mode> mode = builder.define("mode", ConfigTypes.enumOf(Mode.class), Mode.QUIET).build();
        ConfigValue<Integer> color = builder.define("color", ConfigTypes.RGB, 0x112233).build();
        builder.pop();
        Config config = builder.build();

        assertFalse(count.set(7).isError());
        // 11 lies outside intRange(1, 10), so set returns an error result and the stored 7 stays,
        // as the next line checks.
        assertTrue(count.set(11).isError());
        assertEquals(7, count.get());
        mode.set(Mode.LOUD);
        // The value carries an FF alpha byte; the RGB type's format keeps only the three colour
        // bytes, giving "#ABCDEF".
        color.set(0xFFABCDEF);
        assertEquals("#ABCDEF", color.type().format(color.get()));
        assertTrue(config.values().toList().containsAll(List.of(count, mode, color)));

        // A new game reads the same file back.
        Path copy = Platform.getConfigFolder().resolve("coolcatcore_test-reread.json");
        // The second builder is named "reread", so it loads coolcatcore_test-reread.json; copying
        // the first file there lets it read the values saved above without touching the original
        // file.
        Files.copy(((ConfigImpl) config).file(), copy);
        Config.Builder again = Config.builder("coolcatcore_test", "reread", ConfigScope.CLIENT);
        ConfigValue<Integer> count2 = again.define("count", ConfigTypes.intRange(1, 10), 5).build();
        again.push("hud");
        ConfigValue<Mode> mode2 = again.define("mode", ConfigTypes.enumOf(Mode.class), Mode.QUIET).build();
        again.pop();
        again.build();
        assertEquals(7, count2.get());
        assertEquals(Mode.LOUD, mode2.get());
        // Enum values are written as lowercase constant names, so LOUD is stored as "loud".
        assertEquals("loud", file(config).getAsJsonObject("hud").get("mode").getAsString());
    }

    @Test
    void oldFilesAreMigratedAndRefusedValuesReset() throws IOException {
        ExampleHost.start(null);
        Path path = Platform.getConfigFolder().resolve("coolcatcore_test-migrated.json");
        Files.createDirectories(path.getParent());
        // The file claims version 1 and holds size 3 plus a limit of 99 that the range below
        // refuses.
        Files.writeString(path, "{\"config_version\": 1, \"size\": 3, \"limit\": 99}");
        // Each migration call adds one step, so the current version here is 3. A file at version 1
        // skips the first step, which would set size to 100, and runs the other two in order: size
        // 3 is moved to scale and then doubled to 6.
        Config.Builder builder = Config.builder("coolcatcore_test", "migrated", ConfigScope.CLIENT)
                .migration(data -> data.addProperty("size", 100))
                .migration(data -> data.add("scale", data.remove("size")))
                .migration(data -> data.addProperty("scale", data.get("scale").getAsInt() * 2));
        ConfigValue<Integer> scale = builder.define("scale", ConfigTypes.INT, 1).build();
        ConfigValue<Integer> limit = builder.define("limit", ConfigTypes.intRange(0, 10), 4).build();
        Config config = builder.build();

        // Only the steps after the file's version ran, in order.
        assertEquals(6, scale.get());
        // 99 breaks intRange(0, 10), so limit falls back to its default 4, both in memory and in
        // the rewritten file.
        assertEquals(4, limit.get());
        JsonObject saved = file(config);
        // The file now records version 3, the number of migration steps, so a later load runs none
        // of them.
        assertEquals(3, saved.get("config_version").getAsInt());
        assertEquals(4, saved.get("limit").getAsInt());
        assertFalse(saved.has("size"));

        // A hand-edited file that no longer parses keeps its text; the defaults serve this run.
        Path broken = Platform.getConfigFolder().resolve("coolcatcore_test-broken.json");
        // The text stops after the first entry and does not parse as JSON.
        Files.writeString(broken, "{\"limit\": 2,");
        Config.Builder typo = Config.builder("coolcatcore_test", "broken", ConfigScope.CLIENT);
        ConfigValue<Integer> fallback = typo.define("limit", ConfigTypes.intRange(0, 10), 4).build();
        typo.build();
        assertEquals(4, fallback.get());
        assertEquals("{\"limit\": 2,", Files.readString(broken));
    }

    @Test
    void dependenciesAndRestartsDecideTheValueInEffect() {
        ExampleHost.start(null);
        Config.Builder builder = Config.builder("coolcatcore_test", "rules", ConfigScope.CLIENT);
        ConfigValue<Boolean> enabled = builder.define("enabled", ConfigTypes.BOOLEAN, false).build();
        ConfigValue<Double> strength = builder.define("strength", ConfigTypes.doubleRange(0.0, 1.0), 0.5)
                .dependsOn(new ConfigDependency<>(enabled, on -> on)).build();
        // RestartRequirement.WORLD keeps get() on the value in effect since the last world load
        // while getStored() already shows the new one; ConfigImpl.worldReloaded() brings 12 into
        // effect.
        ConfigValue<Integer> distance = builder.define("distance", ConfigTypes.INT, 8).restart(RestartRequirement.WORLD).build();
        builder.build();

        strength.set(0.9);
        assertFalse(strength.isActive());
        assertEquals(0.5, strength.get());
        enabled.set(true);
        assertTrue(strength.isActive());
        assertEquals(0.9, strength.get());

        distance.set(12);
        assertEquals(12, distance.getStored());
        assertEquals(8, distance.get());
        ConfigImpl.worldReloaded();
        assertEquals(12, distance.get());
    }

    @Test
    void serverValuesReachTheClientAndItsEditsTheServer() {
        ExampleHost host = ExampleHost.start(null);
        Config.Builder builder = Config.builder("coolcatcore_test", "server", ConfigScope.SERVER);
        ConfigValue<Integer> spawns = builder.define("spawns", ConfigTypes.intRange(0, 20), 3).build();
        Config server = builder.build();
        Config.Builder startupBuilder = Config.builder("coolcatcore_test", "startup", ConfigScope.STARTUP).startupSync(StartupSync.USE_SERVER);
        ConfigValue<Boolean> heavy = startupBuilder.define("heavy", ConfigTypes.BOOLEAN, false).build();
        Config startup = startupBuilder.build();

        spawns.set(4);
        // One tick lets the host exchange packets; afterwards the client's access to this
        // SERVER-scoped config is REMOTE.
        host.tick(1);
        assertEquals(ClientConfigManager.Access.REMOTE, ClientConfigManager.access(server));

        JsonObject changes = new JsonObject();
        changes.addProperty("spawns", 9);
        // The change is sent to the server and applied after a tick, since 9 lies within
        // intRange(0, 20).
        ClientConfigManager.sendUpdate(server, changes);
        host.tick(1);
        assertEquals(9, spawns.getStored());
        // addProperty replaces the earlier spawns entry in the same object; 40 exceeds 20, so the
        // server keeps 9.
        changes.addProperty("spawns", 40);
        ClientConfigManager.sendUpdate(server, changes);
        host.tick(1);
        assertEquals(9, spawns.getStored());

        // A joining client of a server whose startup values differ takes the server's.
        JsonObject serverValues = new JsonObject();
        serverValues.addProperty("heavy", true);
        // The payload carries server values keyed by the config's id. Under StartupSync.USE_SERVER
        // the client puts heavy = true in effect while its own stored false is left unchanged.
        Network.sendToPlayer(host.serverPlayer, new ConfigNetwork.SyncPayload(((ConfigImpl) startup).id(), serverValues));
        host.tick(1);
        assertTrue(heavy.get());
        assertFalse(heavy.getStored());
    }

    @Test
    void aClientWhoseStartupValuesDifferIsDroppedBeforeJoiningAndOneThatMatchesJoins() {
        ExampleHost host = ExampleHost.start(null);
        Config.Builder builder = Config.builder("coolcatcore_test", "matched", ConfigScope.STARTUP);
        ConfigValue<Integer> size = builder.define("size", ConfigTypes.INT, 2).build();
        Config config = builder.build();

        // A server whose size is 3: its configuration phase sends that too.
        JsonObject differing = new JsonObject();
        differing.addProperty("size", 3);
        // The supplier offers a SyncPayload with size 3, which differs from this client's 2.
        Supplier<List<CustomPacketPayload>> server = () -> List.of(new ConfigNetwork.SyncPayload(((ConfigImpl) config).id(), differing));
        CommonServices.get().addConfigurationPayloads(server);
        try {
            host.reconnect();
        } finally {
            // Removing the supplier in finally means the second reconnect below is offered no
            // differing values, even if the first reconnect throws.
            ForgeRegistrations.CONFIGURATION_PAYLOADS.remove(server);
        }
        // The reason and join state are captured now, before the next reconnect changes the
        // connection and player list they read.
        Component reason = host.minecraft.getConnection().getConnection().getDisconnectedReason();
        boolean joined = host.server.getPlayerList().getPlayers().contains(host.serverPlayer) || host.minecraft.player != null;

        // The same client connects again, now matching the server.
        host.reconnect();
        // The first attempt left neither a server-side player nor a client player, and its
        // disconnect reason ends by naming the differing key, size.
        assertFalse(joined);
        assertTrue(reason.getString().endsWith("differ from the server's: size"), reason::getString);
        assertTrue(host.server.getPlayerList().getPlayers().contains(host.serverPlayer));
        assertEquals(host.player, host.minecraft.player);
        // With no differing server values offered, the client keeps its own 2.
        assertEquals(2, size.get());
    }
}
