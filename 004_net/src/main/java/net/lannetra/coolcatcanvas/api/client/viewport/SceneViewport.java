package net.lannetra.coolcatcanvas.api.client.viewport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/**
 * A 3D scene drawn into the texture {@link #texture()} by the {@link SceneViewportManager}. Describe what
 * to show (blocks, block entities, entities, items, sprites, text), set the camera, and {@link #close()} the
 * viewport when done. Changes mark it dirty so the manager redraws it.
 *
 * <pre>{@code
 * SceneViewport preview = SceneViewport.create(CoolCatCanvas.rl("preview"), 128, 128)
 *         .camera(45, 35)
 *         .zoom(0.8f);
 * preview.block(pos, state)
 *        .block(pos2, state2);
 * }</pre>
 */
@ApiStatus.Experimental
public final class SceneViewport implements AutoCloseable {

    /** A block at a position. */
    public record PlacedBlock(BlockPos pos, BlockState state) {
    }

    /** A block entity at a position. */
    public record PlacedBlockEntity(BlockPos pos, BlockEntity blockEntity) {
    }

    /** An entity at a position with a yaw. */
    public record PlacedEntity(Entity entity, Vec3 pos, float yaw) {
    }

    /** An item stack at a position with a size. */
    public record PlacedItem(ItemStack stack, Vec3 pos, float size) {
    }

    /** A textured quad at a position; {@code upright} marks sprites added with {@link #uprightSprite}. */
    public record PlacedSprite(ResourceLocation texture, Vec3 pos, float width, float height, float roll, int argb, boolean upright) {
    }

    /** A line of text with a position, colour and scale. */
    public record PlacedText(FormattedCharSequence text, float x, float y, int color, float scale) {
    }

    private final ResourceLocation texture;
    private final int width;
    private final int height;
    private final List<PlacedText> texts = new ArrayList<>();
    private final List<PlacedBlock> blocks = new ArrayList<>();
    private final List<PlacedEntity> entities = new ArrayList<>();
    private final List<PlacedBlockEntity> blockEntities = new ArrayList<>();
    private final List<PlacedItem> items = new ArrayList<>();
    private final List<PlacedSprite> sprites = new ArrayList<>();
    /** Framing span set with {@link #frame}; 0 until set. */
    private double frameSpan;
    /** Framing centre set with {@link #frame}. */
    private Vec3 frameCentre = Vec3.ZERO;
    /** Camera angles (degrees), set with {@link #camera}. */
    private float yaw = 35;
    private float pitch = 28;
    private float zoom = 1f;
    private float spin;
    /** Field of view in degrees; 0 when unset. */
    private float fov;
    private int refreshRate = 60;
    private boolean dirty = true; // starts dirty so the first draw happens
    private boolean closed;
    private long lastUsed;

    /**
     * Private, so every viewport comes through create, which clamps the size and registers the
     * viewport with the manager.
     */
    private SceneViewport(ResourceLocation texture, int width, int height) {
        this.texture = texture;
        this.width = width;
        this.height = height;
    }

    /** Whether the viewport is open and the manager reports it as drawn. */
    public boolean isReady() {
        // Once closed this is false, whatever the manager reports.
        return !this.closed && SceneViewportManager.drawn(this);
    }

    /**
     * Create a viewport drawing into {@code texture} at {@code width} x {@code height} (each clamped to
     * 16-2048) and add it to the {@link SceneViewportManager}.
     *
     * @param texture id of the texture the scene is drawn into
     * @param width   texture width
     * @param height  texture height
     */
    public static SceneViewport create(ResourceLocation texture, int width, int height) {
        // Example: create(id, 4, 4096) gives a 16 x 2048 viewport. width() and height() return the
        // clamped values, not the requested ones.
        SceneViewport viewport = new SceneViewport(texture, Mth.clamp(width, 16, 2048), Mth.clamp(height, 16, 2048));
        // Registered before it is returned, so the viewport stays with the manager until close()
        // is called, even if it is never drawn.
        SceneViewportManager.add(viewport);
        return viewport;
    }

    public ResourceLocation texture() {
        return this.texture;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    // ---- content -----

    /** Remove all content (camera settings are kept). */
    public SceneViewport clear() {
        this.blocks.clear();
        this.blockEntities.clear();
        this.entities.clear();
        this.items.clear();
        this.texts.clear();
        this.sprites.clear();
        // Marks dirty even when everything was already empty, unlike clearText and clearSprites.
        this.dirty = true;
        return this;
    }

    /** Queue a line of {@code text} at {@code (x, y)}. Chainable. */
    public SceneViewport text(FormattedCharSequence text, float x, float y, int color, float scale) {
        this.texts.add(new PlacedText(text, x, y, color, scale));
        this.dirty = true;
        return this;
    }

    /** Clear just the lines added with {@link #text}. */
    public SceneViewport clearText() {
        // Marks dirty only when something was removed, so repeated calls cause no redraw.
        if (!this.texts.isEmpty()) {
            this.texts.clear();
            this.dirty = true;
        }
        return this;
    }

    /** The queued text lines, in queue order. */
    public List<PlacedText> texts() {
        // A read-only view rather than a copy, so later text calls show through it.
        return Collections.unmodifiableList(this.texts);
    }

    /** Queue one block at {@code pos}; air is skipped. Chainable. */
    public SceneViewport block(BlockPos pos, BlockState state) {
        if (!state.isAir()) {
            // immutable() keeps a reused mutable position from moving the stored block later. Air
            // returns without marking dirty.
            this.blocks.add(new PlacedBlock(pos.immutable(), state));
            this.dirty = true;
        }
        return this;
    }

    /** Queue many blocks at once; each goes through {@link #block}. */
    public SceneViewport blocks(Map<BlockPos, BlockState> all) {
        // List order follows the map's iteration order, and air entries are dropped by block.
        all.forEach(this::block);
        return this;
    }

    /** Queue one block entity at {@code pos}. Chainable. */
    public SceneViewport blockEntity(BlockPos pos, BlockEntity blockEntity) {
        // The block entity is stored as given, unlike item, which copies its stack.
        this.blockEntities.add(new PlacedBlockEntity(pos.immutable(), blockEntity));
        this.dirty = true;
        return this;
    }

    /** Queue an entity at {@code (x, y, z)} with the given yaw. Chainable. */
    public SceneViewport entity(Entity entity, double x, double y, double z, float yaw) {
        // The entity is stored as given, and pos is kept separately from the entity's own
        // position.
        this.entities.add(new PlacedEntity(entity, new Vec3(x, y, z), yaw));
        this.dirty = true;
        return this;
    }

    /** Queue a copy of {@code stack} at {@code (x, y, z)}; empty stacks are skipped. Chainable. */
    public SceneViewport item(ItemStack stack, double x, double y, double z, float size) {
        if (!stack.isEmpty()) {
            // Copied, so later changes to the caller's stack do not alter the queued item.
            this.items.add(new PlacedItem(stack.copy(), new Vec3(x, y, z), size));
            this.dirty = true;
        }
        return this;
    }

    /** Queue a textured quad at {@code (x, y, z)} with size, roll and tint. Chainable. */
    public SceneViewport sprite(ResourceLocation texture, double x, double y, double z, float width, float height, float roll, int argb) {
        this.sprites.add(new PlacedSprite(texture, new Vec3(x, y, z), width, height, roll, argb, false));
        this.dirty = true;
        return this;
    }

    /** As {@link #sprite}, flagged upright and without roll. Chainable. */
    public SceneViewport uprightSprite(ResourceLocation texture, double x, double y, double z, float width, float height, int argb) {
        // Roll is fixed at 0 and upright is true. That flag is all that distinguishes these
        // sprites from sprite().
        this.sprites.add(new PlacedSprite(texture, new Vec3(x, y, z), width, height, 0f, argb, true));
        this.dirty = true;
        return this;
    }

    /** Clear every queued sprite. */
    public SceneViewport clearSprites() {
        if (!this.sprites.isEmpty()) {
            this.sprites.clear();
            this.dirty = true;
        }
        return this;
    }

    /** The queued sprites, in queue order. */
    public List<PlacedSprite> sprites() {
        return Collections.unmodifiableList(this.sprites);
    }

    /** The queued items, in queue order. */
    public List<PlacedItem> items() {
        return Collections.unmodifiableList(this.items);
    }

    /** Set a fixed framing span (negative becomes 0) and centre. */
    public SceneViewport frame(double span, double x, double y, double z) {
        // Example: frame(-3, ...) stores 0, the same as the unset value.
        this.frameSpan = Math.max(0, span);
        this.frameCentre = new Vec3(x, y, z);
        this.dirty = true;
        return this;
    }

    @ApiStatus.Internal
    public double frameSpan() {
        return this.frameSpan;
    }

    @ApiStatus.Internal
    public Vec3 frameCentre() {
        return this.frameCentre;
    }

    public List<PlacedBlock> blocks() {
        return Collections.unmodifiableList(this.blocks);
    }

    public List<PlacedEntity> entities() {
        return Collections.unmodifiableList(this.entities);
    }

    public List<PlacedBlockEntity> blockEntities() {
        return Collections.unmodifiableList(this.blockEntities);
    }

    /**
     * The bounding box of the blocks, entities (by their width and height) and items. With none of those,
     * a unit box at the origin.
     */
    public AABB bounds() {
        // null means "nothing seen yet", so the first box is taken as it is instead of being
        // merged with a placeholder that would stretch the result.
        AABB box = null;
        for (PlacedBlock block : this.blocks) {
            AABB one = new AABB(block.pos());
            box = box == null ? one : box.minmax(one);
        }
        for (PlacedEntity placed : this.entities) {
            // Centred on pos horizontally with its base at pos.y. Example: width 0.6 gives x from
            // -0.3 to +0.3 around pos.
            double w = placed.entity().getBbWidth() / 2.0;
            AABB one = new AABB(placed.pos().x - w, placed.pos().y, placed.pos().z - w,
                    placed.pos().x + w, placed.pos().y + placed.entity().getBbHeight(), placed.pos().z + w);
            box = box == null ? one : box.minmax(one);
        }
        for (PlacedItem placed : this.items) {
            // Items count as slabs 0.02 thick in z and size wide in x and y. Example: size 1 spans
            // ±0.5. Block entities, sprites and text never widen the box.
            double s = placed.size() / 2.0;
            AABB one = new AABB(placed.pos().x - s, placed.pos().y - s, placed.pos().z - 0.01,
                    placed.pos().x + s, placed.pos().y + s, placed.pos().z + 0.01);
            box = box == null ? one : box.minmax(one);
        }
        // Without blocks, entities or items, the result is the unit box from (0, 0, 0) to (1, 1,
        // 1).
        return box == null ? new AABB(0, 0, 0, 1, 1, 1) : box;
    }

    // ---- optional ground --------

    private double groundY = Double.NaN;
    private int groundCells;
    private int groundColor;
    private int groundFloor;
    private boolean groundShadows;

    /**
     * Add a ground at {@code y} with a margin (negative becomes 0), floor and line colours, and a shadows flag.
     * Off by default (NaN {@code y}).
     */
    public SceneViewport ground(double y, int margin, int floorArgb, int lineArgb, boolean shadows) {
        this.groundY = y;
        this.groundCells = Math.max(0, margin);
        // floorArgb goes to groundFloor and lineArgb goes to groundColor, so keep that pairing if
        // the order of the parameters changes.
        this.groundFloor = floorArgb;
        this.groundColor = lineArgb;
        this.groundShadows = shadows;
        this.dirty = true;
        return this;
    }

    /** Remove the ground. */
    public SceneViewport noGround() {
        // Only groundY is reset. The other ground fields keep their values, and hasGround reads
        // groundY alone.
        this.groundY = Double.NaN;
        this.dirty = true;
        return this;
    }

    @ApiStatus.Internal
    public boolean hasGround() {
        // NaN is the off value. It has to be tested with isNaN because NaN never equals itself.
        return !Double.isNaN(this.groundY);
    }

    @ApiStatus.Internal
    public double groundY() {
        return this.groundY;
    }

    @ApiStatus.Internal
    public int groundCells() {
        return this.groundCells;
    }

    @ApiStatus.Internal
    public int groundColor() {
        return this.groundColor;
    }

    @ApiStatus.Internal
    public int groundFloor() {
        return this.groundFloor;
    }

    @ApiStatus.Internal
    public boolean groundShadows() {
        return this.groundShadows;
    }

    // ---- camera ------------------------------------

    /** Set the camera angles (degrees). Pitch is clamped to ±90°. */
    public SceneViewport camera(float yaw, float pitch) {
        // Clamped before the comparison, so repeating an out-of-range pitch (say 120, stored as
        // 90) does not mark dirty again.
        pitch = Mth.clamp(pitch, -90f, 90f);
        if (this.yaw != yaw || this.pitch != pitch) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.dirty = true;
        }
        return this;
    }

    /** Set the zoom, clamped to 0.1-16. */
    public SceneViewport zoom(float zoom) {
        // Example: zoom(0) stores 0.1. Dirty is set only when the stored value changes.
        zoom = Mth.clamp(zoom, 0.1f, 16f);
        if (this.zoom != zoom) {
            this.zoom = zoom;
            this.dirty = true;
        }
        return this;
    }

    /**
     * Set the field of view in degrees, clamped to 5-150; {@code 0} or less stores 0.
     */
    public SceneViewport perspective(float fovDegrees) {
        // Example: perspective(2) stores 5, and perspective(-1) stores 0, which means no field of
        // view is set.
        fovDegrees = fovDegrees <= 0 ? 0 : Mth.clamp(fovDegrees, 5f, 150f);
        if (this.fov != fovDegrees) {
            this.fov = fovDegrees;
            this.dirty = true;
        }
        return this;
    }

    public float fov() {
        return this.fov;
    }

    /** Set the spin rate in degrees per second. */
    public SceneViewport spin(float degreesPerSecond) {
        // Neither spin nor refreshRate marks the viewport dirty.
        this.spin = degreesPerSecond;
        return this;
    }

    /** Set the refresh rate in times per second, clamped to 1-240. */
    public SceneViewport refreshRate(int timesPerSecond) {
        // Example: 0 becomes 1, and 1000 becomes 240.
        this.refreshRate = Mth.clamp(timesPerSecond, 1, 240);
        return this;
    }

    public float yaw() {
        return this.yaw;
    }

    public float pitch() {
        return this.pitch;
    }

    public float zoom() {
        return this.zoom;
    }

    public float spin() {
        return this.spin;
    }

    public int refreshRate() {
        return this.refreshRate;
    }

    /** Record the current time as this viewport's last use. */
    public void use() {
        // Wall-clock milliseconds, the value that lastUsed() returns.
        this.lastUsed = System.currentTimeMillis();
    }

    // ---- dirty tracking ------------------------------------

    /** Mark the viewport for redrawing. */
    public void refresh() {
        this.dirty = true;
    }

    /** Close this viewport and remove it from the manager; later calls do nothing. */
    @Override
    public void close() {
        // The guard makes close idempotent, so the manager's remove runs at most once. Queued
        // content is left in place.
        if (!this.closed) {
            this.closed = true;
            SceneViewportManager.remove(this);
        }
    }

    /** Whether this viewport has been {@linkplain #close closed}. */
    public boolean isClosed() {
        return this.closed;
    }

    /** The time recorded by {@link #use()}. */
    @ApiStatus.Internal
    public long lastUsed() {
        return this.lastUsed;
    }

    /** Read and clear the dirty flag. */
    @ApiStatus.Internal
    public boolean takeDirty() {
        // Read-and-clear. A second call returns false until some change or refresh() sets the flag
        // again.
        boolean was = this.dirty;
        this.dirty = false;
        return was;
    }

}
