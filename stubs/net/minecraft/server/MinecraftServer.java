// Stand-in for the game's MinecraftServer (net.minecraft.server): one level, its players, a task queue and the tick.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.RegistryAccess;
import net.minecraft.commands.Commands;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.gametest.framework.TestCommand;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class MinecraftServer implements AttachmentStoreAccess, ServerAttachments.PlayerDataAccess {
    private final ResourceManager resourceManager;
    private final ServerLevel overworld;
    private final PlayerList playerList;
    protected final PlayerDataStorage playerDataStorage =
            new PlayerDataStorage(FMLPaths.GAMEDIR.get().resolve("world").resolve("playerdata").toFile());
    private AttachmentStore attachments;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private Commands commands;
    private ReloadableServerRegistries.Holder registries;
    private final RecipeManager recipeManager = new RecipeManager();
    /** Packets other than custom payloads that clients sent, in order. */
    public final List<Packet<?>> received = new ArrayList<>();

    public MinecraftServer(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.overworld = new ServerLevel(this);
        this.playerList = new PlayerList(this);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    /** As the program's server mixin: the server's store lives in the overworld's saved data. */
    @Override
    public AttachmentStore coolcatlib$getAttachments() {
        attachments = ServerAttachments.existingServer(this, attachments);
        return attachments;
    }

    @Override
    public AttachmentStore coolcatlib$getOrCreateAttachments() {
        attachments = ServerAttachments.server(this, attachments);
        return attachments;
    }

    @Override
    public PlayerDataStorage coolcatlib$playerData() {
        return playerDataStorage;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * Reloads the server's data (as {@code /reload} does): its loot tables are read and its commands built anew, and
     * the reload listeners mods add (Forge's AddReloadListenerEvent) each reload, in order.
     */
    public void reloadResources() {
        registries = new ReloadableServerRegistries.Holder(resourceManager);
        commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext() {
        });
        TestCommand.register(commands.getDispatcher(), overworld);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        PreparableReloadListener.SharedState state = () -> resourceManager;
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(state, Runnable::run, barrier, Runnable::run).join();
        }
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return registries;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** The server's commands, built when it starts. */
    public Commands getCommands() {
        return commands;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task on the server thread: at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Starts the server, as Forge's hooks see it: about to start; then its level reads back what it saved. */
    public void initServer() {
        reloadResources();
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        overworld.load();
    }

    /** Stops the server: its players leave, then Forge's stopped event. */
    public void stopServer() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            playerList.remove(player);
        }
        for (ServerLevel level : getAllLevels()) {
            level.save();
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /** One server tick, then Forge's server tick event. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        runAllTasks();
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        GameTestTicker.SINGLETON.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(this));
    }
}
