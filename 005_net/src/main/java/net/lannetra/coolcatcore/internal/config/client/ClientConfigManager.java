package net.lannetra.coolcatcore.internal.config.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.lannetra.coolcatcore.api.config.StartupSync;
import net.lannetra.coolcatcore.api.event.v2.client.ClientCommandEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.internal.config.CommandOwners;
import net.lannetra.coolcatcore.internal.config.ConfigImpl;
import net.lannetra.coolcatcore.internal.config.ConfigNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Client side of configs: what the player may change, the server's values and the screens' helpers. */
public final class ClientConfigManager {
    /** Configs the joined server sent its values of. */
    private static final Set<ConfigImpl> SYNCED = new CopyOnWriteArraySet<>();
    @Nullable private static Supplier<? extends Screen> pendingScreen;

    private ClientConfigManager() {}

    /** How the player can change a config's values here. */
    public enum Access {
        /** In this game's own file. */
        LOCAL,
        /** On the server, which takes and saves the changes. */
        REMOTE,
        /** Not at all: the server's values, without the permission to change them. */
        READ_ONLY,
        /** Not at all: the server does not share them. */
        UNAVAILABLE
    }

    public static void init() {
        ClientCommandEvents.REGISTER.register(CommandOwners::registerClient);
        ClientPlayerEvents.LEAVE.register(player -> {
            SYNCED.forEach(ConfigImpl::unsync);
            SYNCED.clear();
            ConfigImpl.worldReloaded();
        });
        ClientTickEvents.END.register(minecraft -> {
            Supplier<? extends Screen> screen = pendingScreen;
            if (screen == null) return;
            pendingScreen = null;
            minecraft.setScreen(screen.get());
        });
    }

    public static Access access(Config config) {
        if (config.scope() != ConfigScope.SERVER) return Access.LOCAL;
        Minecraft minecraft = Minecraft.getInstance();
        // Outside a world the file is edited, for the next world.
        if (minecraft.player == null) return Access.LOCAL;
        if (!(config instanceof ConfigImpl impl) || !SYNCED.contains(impl)) return Access.UNAVAILABLE;
        return minecraft.player.hasPermissions(ConfigNetwork.EDIT_PERMISSION) ? Access.REMOTE : Access.READ_ONLY;
    }

    /** Sends changes of a server config (values by path) for the server to check and save. */
    public static void sendUpdate(Config config, JsonObject changes) {
        if (config instanceof ConfigImpl impl) Network.sendToServer(new ConfigNetwork.UpdatePayload(impl.id(), changes));
    }

    /** The server's values of a config. */
    public static void receive(String id, JsonObject values) {
        ConfigImpl config = ConfigImpl.byId(id);
        if (config == null) return;
        config.sync(values);
        SYNCED.add(config);
    }

    /** The server's values of a startup config, before joining: a client that must match and differs is dropped. */
    public static void receiveStartup(String id, JsonObject values, Consumer<Component> disconnectHandler) {
        ConfigImpl config = ConfigImpl.byId(id);
        if (config != null && config.startupSync() == StartupSync.REQUIRE_MATCH) {
            List<String> differing = config.differing(values);
            if (!differing.isEmpty()) {
                disconnectHandler.accept(Component.translatableWithFallback(
                        "coolcatlib.config.mismatch", "%s differ from the server's: %s", config.title(), String.join(", ", differing)));
            }
            return;
        }
        receive(id, values);
    }

    public static void toast(Component title, Component message) {
        SystemToast.add(Minecraft.getInstance().getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, message);
    }

    /** Opens the screen on the next client tick, once whatever screen is closing (chat, after a command) is gone. */
    public static void openLater(Supplier<? extends Screen> screen) {
        pendingScreen = screen;
    }
}
