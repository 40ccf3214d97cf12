package net.lannetra.coolcatcanvas.api.client.viewport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/**
 * A 3-D scene rendered offscreen into a texture.
 *
 * <p>{@link #create} registers the viewport with {@link SceneViewportManager};
 * {@link #close()} unregisters it. Blit {@link #texture()} wherever the scene
 * should appear, and call {@link #use()} whenever the view is being shown.
 * {@link #isReady()} stays {@code false} until the manager has drawn it.
 */
@ApiStatus.Experimental
public final class SceneViewport implements AutoCloseable {
    public record PlacedBlock(BlockPos pos, BlockState state) {}
    /** An entity placed at {@code pos}, turned by {@code yaw} degrees. */
    public record PlacedEntity(Entity entity, Vec3 pos, float yaw) {}
    /** An item stack placed at {@code pos}, {@code size} blocks across. */
    public record PlacedItem(ItemStack stack, Vec3 pos, float size) {}
    /** A block entity placed at {@code pos}. */
    public record PlacedBlockEntity(BlockPos pos, BlockEntity blockEntity) {}
    /** A textured quad at {@code pos}; {@code roll} is in degrees and
     * {@code upright} marks sprites added through {@link #uprightSprite}. */
    public record PlacedSprite(ResourceLocation texture, Vec3 pos, float width, float height, float roll, int argb, boolean upright) {}
    /** A text line at {@code x},{@code y} with its color and scale. */
    public record PlacedText(net.minecraft.util.FormattedCharSequence text, float x, float y, int color, float scale) {}

    private final List<PlacedText> texts = new ArrayList<>();
    private final List<PlacedBlockEntity> blockEntities = new ArrayList<>();
    private final List<PlacedSprite> sprites = new ArrayList<>();

    private final ResourceLocation texture;
    private final int width, height;
    private final List<PlacedBlock> blocks = new ArrayList<>();
    private final List<PlacedEntity> entities = new ArrayList<>();
    private final List<PlacedItem> items = new ArrayList<>();
    // Set by frame(); zero span until then.
    private double frameSpan;
    private net.minecraft.world.phys.Vec3 frameCentre = net.minecraft.world.phys.Vec3.f_82478_;

    /**
     * Perspective is off by default, since fov starts at 0, and spin starts at 0, which is still.
     */
    private float yaw = 35, pitch = 28, zoom = 1f, spin;
    private float fov;
    private int refreshRate = 60;
    /**
     * Starts true so the first takeDirty() asks for an initial draw even if nothing is ever
     * queued.
     */
    private boolean dirty = true;
    private boolean closed;
    /**
     * Stays 0 until use() is first called, and is then in milliseconds from
     * System.currentTimeMillis().
     */
    private long lastUsed;

    private SceneViewport(ResourceLocation texture, int width, int height) {
        this.texture = texture;
        this.width = width;
        this.height = height;
    }

    /** Creates a {@code width}x{@code height} viewport (each clamped to
     * 16..2048) and registers it with the manager. */
    public static SceneViewport create(ResourceLocation texture, int width, int height) {
        // The constructor is private, so every viewport is created here and registered before it
        // is returned.
        SceneViewport viewport = new SceneViewport(
                texture,
                Mth.m_14045_(width, 16, 2048),
                Mth.m_14045_(height, 16, 2048));
        SceneViewportManager.add(viewport);
        return viewport;
    }

    public ResourceLocation texture() { return this.texture; }
    public int width() { return this.width; }
    public int height() { return this.height; }

    // --- content -------------------------------------------------------------

    /** Removes all placed content (blocks, entities, items, texts, block
     * entities and sprites), keeping camera, framing and ground. */
    public SceneViewport clear() {
        // Unlike clearText() and clearSprites(), this always marks dirty, even when already empty.
        this.blocks.clear();
        this.entities.clear();
        this.items.clear();
        this.texts.clear();
        this.blockEntities.clear();
        this.sprites.clear();
        this.dirty = true;
        return this;
    }

    /** Queues text at {@code x},{@code y} with the given color and scale. */
    public SceneViewport text(net.minecraft.util.FormattedCharSequence text, float x, float y, int color, float scale) {
        this.texts.add(new PlacedText(text, x, y, color, scale));
        this.dirty = true;
        return this;
    }

    /** Drops every queued text, keeping the 3-D content. */
    public SceneViewport clearText() {
        // Marks dirty only when something was removed, so clearing an empty list causes no redraw.
        if (!this.texts.isEmpty()) { this.texts.clear(); this.dirty = true; }
        return this;
    }

    /**
     * The returned list is a read-only view, so it reflects later additions and clear() calls.
     */
    public List<PlacedText> texts() { return Collections.unmodifiableList(this.texts); }

    /** Queues a copy of {@code stack} at the given position, {@code size}
     * blocks across; empty stacks are ignored. */
    public SceneViewport item(ItemStack stack, double x, double y, double z,
            float size) {
        if (!stack.m_41619_()) {
            // The copy keeps later changes to the caller's stack out of the scene.
            this.items.add(new PlacedItem(stack.m_41777_(), new net.minecraft.world.phys.Vec3(x, y, z), size));
            this.dirty = true;
        }
        return this;
    }

    public List<PlacedItem> items() { return Collections.unmodifiableList(this.items); }

    /** Sets the framing span (negative values clamp to 0) and its centre
     * {@code (cx,cy,cz)}. */
    public SceneViewport frame(double span, double cx, double cy, double cz) {
        this.frameSpan = Math.max(0, span);
        this.frameCentre = new net.minecraft.world.phys.Vec3(cx, cy, cz);
        this.dirty = true;
        return this;
    }

    /**
     * Zero until frame() is called, and never negative afterwards.
     */
    @org.jetbrains.annotations.ApiStatus.Internal
    public double frameSpan() { return this.frameSpan; }

    @org.jetbrains.annotations.ApiStatus.Internal
    public net.minecraft.world.phys.Vec3 frameCentre() { return this.frameCentre; }

    /** Queues a block at {@code pos}; air is skipped. */
    public SceneViewport block(BlockPos pos, BlockState state) {
        if (!state.m_60795_()) { // air is skipped
            this.blocks.add(new PlacedBlock(pos.m_7949_(), state));
            this.dirty = true;
        }
        return this;
    }

    /** Queues every entry of {@code all} through {@link #block}. */
    public SceneViewport blocks(Map<BlockPos, BlockState> all) {
        // Each entry goes through block(), so air entries are skipped one by one, in the map's
        // iteration order.
        all.forEach(this::block);
        return this;
    }

    /** Queues a block entity at {@code pos}. */
    public SceneViewport blockEntity(BlockPos pos, BlockEntity blockEntity) {
        this.blockEntities.add(new PlacedBlockEntity(pos.m_7949_(), blockEntity));
        this.dirty = true;
        return this;
    }

    /** Drops every queued sprite, keeping the rest of the scene. */
    public SceneViewport clearSprites() {
        // Marks dirty only when something was removed, so clearing an empty list causes no redraw.
        if (!this.sprites.isEmpty()) { this.sprites.clear(); this.dirty = true; }
        return this;
    }

    /**
     * Queues a sprite turned by roll degrees, flagged as not upright.
     */
    public SceneViewport sprite(ResourceLocation texture, double x, double y, double z,
                                float width, float height, float roll, int argb) {
        this.sprites.add(new PlacedSprite(texture, new net.minecraft.world.phys.Vec3(x, y, z), width, height, roll, argb, false));
        this.dirty = true;
        return this;
    }

    /** Queues a sprite with no roll, flagged as upright. */
    public SceneViewport uprightSprite(ResourceLocation texture, double x, double y, double z,
                                       float width, float height, int argb) {
        this.sprites.add(new PlacedSprite(texture, new net.minecraft.world.phys.Vec3(x, y, z), width, height, 0, argb, true));
        this.dirty = true;
        return this;
    }

    public List<PlacedSprite> sprites() { return Collections.unmodifiableList(this.sprites); }
    public List<PlacedBlockEntity> blockEntities() { return Collections.unmodifiableList(this.blockEntities); }

    /** Queues an entity at the given position, turned by {@code yaw}. */
    public SceneViewport entity(Entity entity, double x, double y, double z, float yaw) {
        // The entity is stored as given, not copied, so changes to it show up on the next redraw.
        this.entities.add(new PlacedEntity(entity, new net.minecraft.world.phys.Vec3(x, y, z), yaw));
        this.dirty = true;
        return this;
    }

    // --- introspection (renderers) -------------------------------------------

    public List<PlacedBlock> blocks() { return Collections.unmodifiableList(this.blocks); }

    public List<PlacedEntity> entities() { return Collections.unmodifiableList(this.entities); }

    /** The bounds of the placed blocks, entities and items; a unit box when
     * there are none. */
    public net.minecraft.world.phys.AABB bounds() {
        // Null until the first piece is seen. That piece is taken as is, and later ones are merged
        // into it.
        net.minecraft.world.phys.AABB box = null;
        for (PlacedBlock block : this.blocks) {
            net.minecraft.world.phys.AABB one = new net.minecraft.world.phys.AABB(block.pos());
            box = box == null ? one : box.m_82367_(one);
        }
        for (PlacedEntity placed : this.entities) {
            // The entity's first size value, halved, spans x and z around pos, and the second
            // rises upward from pos. For values 0.6 and 1.8 at the origin, the box is x,z
            // -0.3..0.3 and y 0..1.8.
            double half = placed.entity().m_20205_() / 2.0;
            net.minecraft.world.phys.AABB one = new net.minecraft.world.phys.AABB(
                    placed.pos().f_82479_ - half, placed.pos().f_82480_,
                    placed.pos().f_82481_ - half,
                    placed.pos().f_82479_ + half,
                    placed.pos().f_82480_ + placed.entity().m_20206_(),
                    placed.pos().f_82481_ + half);
            box = box == null ? one : box.m_82367_(one);
        }
        for (PlacedItem placed : this.items) {
            // Items count as a flat square in the XY plane, only 0.02 deep in z. Size 1 at the
            // origin gives x,y -0.5..0.5 and z -0.01..0.01.
            double half = placed.size() / 2.0;
            net.minecraft.world.phys.AABB one = new net.minecraft.world.phys.AABB(
                    placed.pos().f_82479_ - half, placed.pos().f_82480_ - half,
                    placed.pos().f_82481_ - 0.01,
                    placed.pos().f_82479_ + half,
                    placed.pos().f_82480_ + half,
                    placed.pos().f_82481_ + 0.01);
            box = box == null ? one : box.m_82367_(one);
        }
        // Texts, block entities and sprites are not counted, so a scene holding only those also
        // gets the unit box.
        return box == null
                ? new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1)
                : box;
    }

    // --- ground ---------------------------------------------------------------

    private double groundY = Double.NaN;
    /**
     * These are read only while groundY is not NaN. noGround() leaves them unchanged, so a later
     * ground() call replaces them all.
     */
    private int groundCells, groundColor, groundFloor;
    private boolean groundShadows;

    /** Enables a ground at height {@code y}, extending {@code cells} cells
     * (at least 0), with floor color {@code groundArgb} and line color
     * {@code lineArgb}; {@code shadows} toggles ground shadows. */
    public SceneViewport ground(double y, int cells, int groundArgb, int lineArgb, boolean shadows) {
        // Passing NaN for y has the same effect as noGround(): hasGround() turns false.
        this.groundY = y;
        this.groundCells = Math.max(0, cells);
        this.groundFloor = groundArgb;
        this.groundColor = lineArgb;
        this.groundShadows = shadows;
        this.dirty = true;
        return this;
    }

    /** Removes the ground (NaN height means none). */
    public SceneViewport noGround() {
        this.groundY = Double.NaN;
        this.dirty = true;
        return this;
    }

    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean hasGround() { return !Double.isNaN(this.groundY); }
    @org.jetbrains.annotations.ApiStatus.Internal
    public double groundY() { return this.groundY; }
    @org.jetbrains.annotations.ApiStatus.Internal
    public int groundCells() { return this.groundCells; }
    @org.jetbrains.annotations.ApiStatus.Internal
    public int groundColor() { return this.groundColor; }
    @org.jetbrains.annotations.ApiStatus.Internal
    public int groundFloor() { return this.groundFloor; }
    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean groundShadows() { return this.groundShadows; }

    // --- camera & timing -----------------------------------------------------

    /** Sets yaw/pitch in degrees (pitch clamps to ±90). */
    public SceneViewport camera(float yaw, float pitch) {
        if (this.yaw != yaw || this.pitch != pitch) {
            this.yaw = yaw;
            this.pitch = Mth.m_14036_(pitch, -90, 90);
            this.dirty = true;
        }
        return this;
    }

    public SceneViewport zoom(float zoom) {
        // The clamp comes before the comparison, so repeating an out-of-range value does not
        // redraw. For example, zoom(20) twice stores 16 and marks dirty only once.
        zoom = Mth.m_14036_(zoom, 0.1f, 16f);
        if (this.zoom != zoom) {
            this.zoom = zoom;
            this.dirty = true;
        }
        return this;
    }

    /** Sets the field of view in degrees (clamped to 5..150); {@code 0} or
     * less turns perspective off. */
    public SceneViewport perspective(float degrees) {
        // Positive values below 5 become 5, so 2 gives 5, while 0 and negatives stay 0. The
        // comparison runs on the adjusted value.
        degrees = degrees <= 0 ? 0 : Mth.m_14036_(degrees, 5f, 150f);
        if (this.fov != degrees) { this.fov = degrees; this.dirty = true; }
        return this;
    }

    public float fov() { return this.fov; }

    /** Continuous yaw in degrees per second (0 = still). */
    public SceneViewport spin(float degreesPerSecond) {
        // Does not mark the scene dirty.
        this.spin = degreesPerSecond;
        return this;
    }

    /** Caps texture re-uploads to this many per second (clamped to 1..240,
     * default 60). */
    public SceneViewport refreshRate(int timesPerSecond) {
        // Does not mark the scene dirty.
        this.refreshRate = Mth.m_14045_(timesPerSecond, 1, 240);
        return this;
    }

    public float yaw() { return this.yaw; }
    public float pitch() { return this.pitch; }
    public float zoom() { return this.zoom; }
    public float spin() { return this.spin; }
    public int refreshRate() { return this.refreshRate; }

    /** Marks the view as used now. */
    public void use() { this.lastUsed = System.currentTimeMillis(); }

    /** True while the scene is open and the manager has drawn it. */
    public boolean isReady() {
        // Stays false after close() whatever the manager reports.
        return !this.closed && SceneViewportManager.drawn(this);
    }

    /** Marks the scene dirty so it is redrawn. */
    public void refresh() {
        this.dirty = true;
    }

    @Override
    public void close() {
        // Repeated closes are ignored, and the manager's remove runs at most once.
        if (!this.closed) {
            this.closed = true;
            SceneViewportManager.remove(this);
        }
    }

    public boolean isClosed() { return this.closed; }

    // --- manager-facing state ------------------------------------------------

    @org.jetbrains.annotations.ApiStatus.Internal
    public long lastUsed() { return this.lastUsed; }

    @org.jetbrains.annotations.ApiStatus.Internal
    public boolean takeDirty() {
        boolean was = this.dirty;
        this.dirty = false;
        return was;
    }
}
