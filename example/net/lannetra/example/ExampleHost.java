package net.lannetra.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.ItemDecoratorHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Plays the game's and Forge's part for CoolCatLib: starts the stand-in game (a server level, a client with its
 * level, one player), loads the {@link Mod} classes as Forge would, fires common and client setup, then reads standard
 * input as the player's chat and runs a tick and a frame per line until input ends.
 * Usage: {@code ExampleHost [resource folder]}; the folder is served like a resource and data pack.
 */
public final class ExampleHost {
    private static ExampleHost running;

    public final MinecraftServer server;
    public final Minecraft minecraft;
    /** The joined player, on the server and on the client: new ones each time the client connects. */
    public ServerPlayer serverPlayer;
    public LocalPlayer player;
    private final List<ModContainer> mods = new ArrayList<>();
    /** The extra models mods asked the model manager to load. */
    public final Set<ResourceLocation> extraModels = new LinkedHashSet<>();

    public static void main(String[] args) throws IOException {
        ExampleHost host = start(args.length > 0 ? Path.of(args[0]) : null, Path.of("run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            host.chat(line);
            host.tick(1);
            host.frame();
        }
        host.stop();
    }

    /**
     * Starts the program once per JVM, its game folder a fresh temporary folder; later calls return the running host.
     */
    public static synchronized ExampleHost start(Path resources) {
        try {
            return running != null ? running : start(resources, Files.createTempDirectory("coolcatlib-game"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized ExampleHost start(Path resources, Path gameDir) {
        if (running == null) {
            running = new ExampleHost(resources, gameDir);
        }
        return running;
    }

    private ExampleHost(Path resources, Path gameDir) {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(gameDir);

        server = new MinecraftServer(new MultiPackResourceManager(PackType.SERVER_DATA, packs(PackType.SERVER_DATA, resources)));
        minecraft = new Minecraft(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs(PackType.CLIENT_RESOURCES, resources)));

        loadMods();
        for (ResourceLocation id : BuiltInRegistries.REGISTRY.keySet()) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
            post(new RegisterEvent(registry.key(), registry));
        }
        dispatch(new FMLCommonSetupEvent());
        dispatch(new FMLClientSetupEvent());
        post(new RegisterKeyMappingsEvent(minecraft.options));
        post(new RegisterClientTooltipComponentFactoriesEvent());
        post(new EntityRenderersEvent.RegisterRenderers());
        post(new ModelEvent.RegisterAdditional(extraModels));
        post(new RegisterItemDecorationsEvent(ItemDecoratorHandler.decorators()));
        server.initServer();
        minecraft.reloadResourcePacks();
        minecraft.getModelManager().reload(minecraft.getResourceManager(), extraModels);
        connect();
    }

    /**
     * The client connects: the server runs the connection's configuration phase (Forge's configuration tasks), then
     * the player joins with the client's level, unless the client was dropped before.
     */
    private void connect() {
        ClientPacketListener connection = new ClientPacketListener(minecraft);
        minecraft.setConnection(connection);
        serverPlayer = new ServerPlayer(server, server.overworld(), "Dev");
        new ServerConfigurationPacketListenerImpl(connection).startConfiguration();
        if (!connection.getConnection().isConnected()) return;
        minecraft.level = new ClientLevel();
        player = new LocalPlayer(minecraft.level, "Dev", connection);
        player.setId(serverPlayer.getId());
        player.setUUID(serverPlayer.getUUID());
        minecraft.player = player;
        minecraft.level.addEntity(player);
        server.getPlayerList().placeNewPlayer(connection, serverPlayer);
    }

    /** The player leaves (if it joined) and the client connects again, as the game reconnects. */
    public void reconnect() {
        minecraft.disconnect();
        if (server.getPlayerList().getPlayers().contains(serverPlayer)) {
            server.getPlayerList().remove(serverPlayer);
        }
        connect();
    }

    /** Pack roots holding the type's folder: the classpath's, then the given folder on top. */
    private static List<Path> packs(PackType type, Path folder) {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(ExampleHost.class.getClassLoader().getResources(type.getDirectory()))) {
                if (url.getProtocol().equals("jar")) {
                    roots.add(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                } else if (url.getProtocol().equals("file")) {
                    roots.add(Path.of(url.toURI()).getParent());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the classpath's packs", e);
        }
        if (folder != null) {
            roots.add(folder);
        }
        return roots;
    }

    /**
     * Finds the @Mod classes in the classpath's class folders, as Forge scans mod files; coolcatcore loads first,
     * the mods that depend on it after.
     */
    private static List<Class<?>> findMods() {
        byte[] marker = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(ExampleHost.class.getClassLoader().getResources(""))) {
                if (!url.getProtocol().equals("file")) continue;
                Path root = Path.of(url.toURI());
                List<Path> classes;
                try (Stream<Path> files = Files.walk(root)) {
                    classes = files.filter(f -> f.toString().endsWith(".class")).toList();
                }
                for (Path file : classes) {
                    if (indexOf(Files.readAllBytes(file), marker) < 0) continue;
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    Class<?> candidate = Class.forName(name, false, ExampleHost.class.getClassLoader());
                    if (candidate.isAnnotationPresent(Mod.class) && !found.contains(candidate)) found.add(candidate);
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot scan the classpath for mods", e);
        }
        found.sort(Comparator.comparing((Class<?> c) -> !c.getAnnotation(Mod.class).value().equals("coolcatcore"))
            .thenComparing(Class::getName));
        return found;
    }

    private static int indexOf(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i <= data.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (data[i + j] != marker[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * The display names the mods' metadata gives ({@code displayName} of each {@code [[mods]]} entry in the classpath's
     * {@code META-INF/mods.toml} files), by mod id, as Forge reads them.
     */
    private static Map<String, String> displayNames() {
        Map<String, String> names = new HashMap<>();
        Pattern value = Pattern.compile("(\\w+)\\s*=\\s*\"(.*)\"");
        try {
            for (URL url : Collections.list(ExampleHost.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                boolean inMods = false;
                String modId = null;
                try (InputStream in = url.openStream()) {
                    for (String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                        String line = raw.strip();
                        Matcher entry = value.matcher(line);
                        if (line.startsWith("[")) {
                            inMods = line.equals("[[mods]]");
                            modId = null;
                        } else if (inMods && entry.matches() && entry.group(1).equals("modId")) {
                            modId = entry.group(2);
                        } else if (modId != null && entry.matches() && entry.group(1).equals("displayName")) {
                            names.put(modId, entry.group(2));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    /** Constructs each @Mod class with its loading context, as Forge's Java mod loader does. */
    private void loadMods() {
        Map<String, String> names = displayNames();
        for (Class<?> modClass : findMods()) {
            String modId = modClass.getAnnotation(Mod.class).value();
            ModContainer container = new ModContainer(modId, names.getOrDefault(modId, modId));
            ModList.get().add(container);
            mods.add(container);
            try {
                container.setMod(modClass.getConstructor(FMLJavaModLoadingContext.class)
                    .newInstance(new FMLJavaModLoadingContext(container)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + modId, e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    /** Posts a setup event to every mod's bus, then runs the work they enqueued. */
    private void dispatch(ParallelDispatchEvent event) {
        post(event);
        event.runEnqueuedWork();
    }

    /** Posts an event to every mod's bus. */
    private void post(Event event) {
        for (ModContainer mod : mods) {
            mod.getEventBus().post(event);
        }
    }

    /** The player types a line: {@code /...} is a command (client commands first, then server commands). */
    public void chat(String line) {
        if (line.startsWith("/")) {
            String command = line.substring(1);
            if (!runClientCommand(command)) {
                runServerCommand(command);
            }
        } else if (!line.isBlank()) {
            System.out.println("<" + serverPlayer.getScoreboardName() + "> " + line);
        }
    }

    private boolean runClientCommand(String command) {
        return ClientCommandHandler.runCommand(command);
    }

    private void runServerCommand(String command) {
        server.getCommands().performPrefixedCommand(new CommandSourceStack(), command);
    }

    /** Runs n game ticks: the server's, then the client's. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            minecraft.tick();
        }
    }

    /** Input ended: the player leaves, the server stops and the game closes. */
    public void stop() {
        minecraft.disconnect();
        server.stopServer();
        minecraft.destroy();
    }

    /** Renders one frame. */
    public void frame() {
        minecraft.render(1.0F);
    }
}
