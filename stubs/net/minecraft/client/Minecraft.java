// Stand-in for the game's Minecraft (net.minecraft.client): the client with its level, player, connection, task queue,
// tick and frame. It draws nothing.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private final ModelManager modelManager = new ModelManager();
    private BlockColors blockColors;
    private ItemColors itemColors;
    private static Minecraft instance;
    /**
     * Fixed false in this stub; the game sets it from the operating system it runs on.
     */
    public static final boolean ON_OSX = false;

    public ClientLevel level;
    public LocalPlayer player;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    /** The open screen, null while playing. */
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();
    private final Window window = new Window();
    private final ToastManager toastManager = new ToastManager();
    /** The GUI's scaled size (a 1280x720 window at GUI scale 3) and where the mouse points in it. */
    public int guiWidth = 427;
    public int guiHeight = 240;
    public int mouseX;
    public int mouseY;
    /** What the last frame's GUI drew. */
    private GuiGraphicsExtractor lastGui;
    private final GuiRenderer guiRenderer = new GuiRenderer();
    private ClientPacketListener connection;
    private final ResourceManager resourceManager;
    private final RenderTarget mainRenderTarget = new RenderTarget("Main", 1280, 720, true);
    private final TextureManager textureManager = new TextureManager();
    private ShaderManager shaderManager;
    /** The world pass's renderers; the frame records what they draw in the render buffers. */
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer(new BlockEntityWithoutLevelRenderer());
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(
        () -> new EntityRendererProvider.Context(getEntityRenderDispatcher(), itemRenderer, getItemInHandRenderer(), font),
        new ItemInHandRenderer(itemRenderer));
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(
        () -> new BlockEntityRendererProvider.Context(getBlockEntityRenderDispatcher(), itemRenderer, font));
    public final LevelRenderer levelRenderer = new LevelRenderer(this, renderBuffers);
    /** What the crosshair points at, if anything. */
    public HitResult hitResult;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread gameThread = Thread.currentThread();
    private boolean paused;
    /** The last frame's fraction of the tick gone by. */
    private float partialTick = 1.0F;
    private final DeltaTracker deltaTracker = runsNormally -> partialTick;

    public Minecraft(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The frame's colour and depth target, the size of the 1280x720 window. */
    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The item tints, made on first use: after the mods were loaded, as the game makes them after mod loading. */
    public ItemColors getItemColors() {
        if (itemColors == null) {
            itemColors = ItemColors.createDefault(BlockColors.createDefault());
        }
        return itemColors;
    }

    public BlockColors getBlockColors() {
        if (blockColors == null) {
            blockColors = BlockColors.createDefault();
        }
        return blockColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    /** Reloads the client's resources: the reload listeners read them again, the shader manager last. */
    public void reloadResourcePacks() {
        // Only the shader manager reloads in this stub; the game reloads every registered reload
        // listener and returns a future for the reload.
        getShaderManager().reload(resourceManager);
    }

    public ShaderManager getShaderManager() {
        if (shaderManager == null) {
            shaderManager = new ShaderManager(resourceManager);
        }
        return shaderManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        // Always true in this stub; the game reports whether its window has focus.
        return true;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    /** Closes the open screen (if any) and opens {@code screen}, laid out for the GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(guiWidth, guiHeight);
        }
    }

    public GuiGraphicsExtractor lastGui() {
        return lastGui;
    }

    public GuiRenderer guiRenderer() {
        return guiRenderer;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task on the client thread: at the start of the next tick. */
    public void execute(Runnable task) {
        // Always queued until the next tick in this stub. The game runs the task at once when it
        // is called on the game thread outside another task.
        tasks.add(task);
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Leaves the world: Forge's logging-out event, then the level and the player are dropped. */
    public void disconnect() {
        if (player != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }
        level = null;
        player = null;
    }

    /** One client tick, between Forge's client tick events. */
    public void tick() {
        gameThread = Thread.currentThread();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Pre());
        runAllTasks();
        if (screen != null) {
            screen.tick();
        }
        if (level != null && !paused) {
            gui.tick();
            level.tick();
        }
        soundManager.tick(paused);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    /**
     * One frame; partialTick is the fraction of the tick gone by. The recording starts over, the mouse turns the
     * player, then the world and the GUI are drawn between Forge's render tick events.
     */
    public void render(float partialTick) {
        this.partialTick = partialTick;
        RenderSystem.getDevice().clearDraws();
        RenderSystem.replayQueue();
        renderBuffers.bufferSource().clear();
        mouseHandler.turnPlayer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent.Pre(deltaTracker));
        if (level != null && player != null) {
            gameRenderer.getMainCamera().setup(level, player, false, false, partialTick);
        }
        levelRenderer.renderLevel(partialTick, gameRenderer.getMainCamera());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(guiWidth, guiHeight);
        // The HUD, unless a listener of the Forge event draws something else instead; then the screen, each between
        // its Forge events; then the GUI renderer draws the queued items.
        if (level != null && !MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, partialTick))) {
            this.gui.extractRenderState(graphics, partialTick);
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
        }
        if (screen != null) {
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre())) {
                screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick);
            }
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post());
        }
        guiRenderer.render(graphics);
        lastGui = graphics;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent.Post(deltaTracker));
    }

    /** The game closes: Forge's shutting-down event. */
    public void destroy() {
        MinecraftForge.EVENT_BUS.post(new GameShuttingDownEvent());
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return entityRenderDispatcher.getItemInHandRenderer();
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /** Whether the entity draws with a glowing outline; nothing glows in the stand-in world. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        return false;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
