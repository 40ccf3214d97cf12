/*
 * Collects a scene to draw into a texture of fixed size: blocks, block entities, entities, items,
 * sprites, flat text, plus camera, framing and ground settings. The only way to build one is
 * create, which clamps the size and registers the instance with SceneViewportManager; close
 * removes it again, and isReady asks that manager whether it holds a view for it. Every content or
 * camera change sets a shared dirty flag, which takeDirty reads and resets in one step. Callers
 * can mark recent use with use, which stores a timestamp that lastUsed hands back.
 */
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

@ApiStatus.Experimental
public final class SceneViewport implements AutoCloseable {
    private final ResourceLocation texture;
    private final int width;
    private final int height;
    private final List<PlacedText> texts = new ArrayList<>();
    private final List<PlacedBlock> blocks = new ArrayList<>();
    private final List<PlacedEntity> entities = new ArrayList<>();
    private final List<PlacedBlockEntity> blockEntities = new ArrayList<>();
    private final List<PlacedItem> items = new ArrayList<>();
    private final List<PlacedSprite> sprites = new ArrayList<>();
    /**
     * Zero until frame is called; frame never stores a negative span.
     */
    private double frameSpan;
    private Vec3 frameCentre = Vec3.ZERO;
    /**
     * The camera starts at yaw 35 and pitch 28 with zoom 1.
     */
    private float yaw = 35f;
    private float pitch = 28f;
    private float zoom = 1f;
    private float spin;
    /**
     * Zero is kept as its own value, apart from the 5 to 150 range that perspective clamps other
     * inputs to.
     */
    private float fov;
    private int refreshRate = 60;
    /**
     * Starts true, so the first takeDirty call after create returns true even if nothing was
     * added.
     */
    private boolean dirty = true;
    private boolean closed;
    /**
     * Milliseconds from the wall clock, set by use; zero until use is first called.
     */
    private long lastUsed;

    /**
     * Private so that every instance goes through create and is therefore clamped and registered.
     */
    private SceneViewport(ResourceLocation texture, int width, int height) {
        this.texture = texture;
        this.width = width;
        this.height = height;
    }

    public static SceneViewport create(ResourceLocation texture, int width, int height) {
        // Each side is clamped to 16..2048, so a request of 4 by 5000 becomes 16 by 2048.
        SceneViewport viewport = new SceneViewport(texture, Mth.clamp(width, 16, 2048), Mth.clamp(height, 16, 2048));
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

    /**
     * Only the content lists are emptied; camera, frame and ground settings stay, and dirty is set
     * even when the lists were already empty.
     */
    public SceneViewport clear() {
        this.blocks.clear();
        this.blockEntities.clear();
        this.entities.clear();
        this.items.clear();
        this.texts.clear();
        this.sprites.clear();
        this.dirty = true;
        return this;
    }

    public SceneViewport text(FormattedCharSequence text, float x, float y, int color, float scale) {
        this.texts.add(new PlacedText(text, x, y, color, scale));
        this.dirty = true;
        return this;
    }

    public SceneViewport clearText() {
        // Dirty is set only when something was actually removed.
        if (!this.texts.isEmpty()) {
            this.texts.clear();
            this.dirty = true;
        }
        return this;
    }

    public List<PlacedText> texts() {
        // The returned list is a read-only view, so it shows later additions and clears without
        // being fetched again.
        return Collections.unmodifiableList(this.texts);
    }

    public SceneViewport block(BlockPos pos, BlockState state) {
        // Air states are dropped, and immutable() keeps a caller's mutable position from moving
        // the block after it is added.
        if (!state.isAir()) {
            this.blocks.add(new PlacedBlock(pos.immutable(), state));
            this.dirty = true;
        }
        return this;
    }

    public SceneViewport blocks(Map<BlockPos, BlockState> all) {
        // Each entry goes through block, so air values in the map are skipped as well.
        all.forEach(this::block);
        return this;
    }

    public SceneViewport blockEntity(BlockPos pos, BlockEntity blockEntity) {
        // Unlike blocks and items, nothing is filtered here.
        this.blockEntities.add(new PlacedBlockEntity(pos.immutable(), blockEntity));
        this.dirty = true;
        return this;
    }

    public SceneViewport entity(Entity entity, double x, double y, double z, float yaw) {
        this.entities.add(new PlacedEntity(entity, new Vec3(x, y, z), yaw));
        this.dirty = true;
        return this;
    }

    public SceneViewport item(ItemStack stack, double x, double y, double z, float size) {
        // Empty stacks are skipped; the stored copy is not affected by later changes to the
        // caller's stack.
        if (!stack.isEmpty()) {
            this.items.add(new PlacedItem(stack.copy(), new Vec3(x, y, z), size));
            this.dirty = true;
        }
        return this;
    }

    public SceneViewport sprite(ResourceLocation texture, double x, double y, double z, float width, float height, float roll, int argb) {
        this.sprites.add(new PlacedSprite(texture, new Vec3(x, y, z), width, height, roll, argb, false));
        this.dirty = true;
        return this;
    }

    public SceneViewport uprightSprite(ResourceLocation texture, double x, double y, double z, float width, float height, int argb) {
        this.sprites.add(new PlacedSprite(texture, new Vec3(x, y, z), width, height, 0f, argb, true));
        this.dirty = true;
        return this;
    }

    public SceneViewport clearSprites() {
        if (!this.sprites.isEmpty()) {
            this.sprites.clear();
            this.dirty = true;
        }
        return this;
    }

    public List<PlacedSprite> sprites() {
        return Collections.unmodifiableList(this.sprites);
    }

    public List<PlacedItem> items() {
        return Collections.unmodifiableList(this.items);
    }

    public SceneViewport frame(double span, double x, double y, double z) {
        // A negative span is stored as 0.
        this.frameSpan = Math.max(0.0, span);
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
     * Unions unit cubes for blocks, a box of the entity's width centred on x and z and rising from
     * y by its height, and for items a square of side size in x and y that is 0.02 thick in z;
     * sprites, block entities and text do not count. Example: a block at (2,0,0) and a size 1 item
     * at (0,0.5,0) give (-0.5,0,-0.01) to (3,1,1). With no such content the result is the unit
     * cube at the origin.
     */
    public AABB bounds() {
        AABB box = null;
        for (PlacedBlock block : this.blocks) {
            AABB one = new AABB(block.pos());
            box = box == null ? one : box.minmax(one);
        }
        for (PlacedEntity placed : this.entities) {
            double half = placed.entity().getBbWidth() / 2.0;
            AABB one = new AABB(placed.pos().x - half, placed.pos().y, placed.pos().z - half, placed.pos().x + half, placed.pos().y + placed.entity().getBbHeight(), placed.pos().z + half);
            box = box == null ? one : box.minmax(one);
        }
        for (PlacedItem placed : this.items) {
            double half = placed.size() / 2.0;
            AABB one = new AABB(placed.pos().x - half, placed.pos().y - half, placed.pos().z - 0.01, placed.pos().x + half, placed.pos().y + half, placed.pos().z + 0.01);
            box = box == null ? one : box.minmax(one);
        }
        return box == null ? new AABB(0, 0, 0, 1, 1, 1) : box;
    }

    /**
     * NaN means there is no ground; hasGround tests for it.
     */
    private double groundY = Double.NaN;

    private int groundCells;

    private int groundColor;

    private int groundFloor;

    private boolean groundShadows;

    /**
     * A negative margin becomes 0; floorArgb is stored in groundFloor and lineArgb in groundColor.
     */
    public SceneViewport ground(double y, int margin, int floorArgb, int lineArgb, boolean shadows) {
        this.groundY = y;
        this.groundCells = Math.max(0, margin);
        this.groundFloor = floorArgb;
        this.groundColor = lineArgb;
        this.groundShadows = shadows;
        this.dirty = true;
        return this;
    }

    public SceneViewport noGround() {
        // Only the height is reset, so the cell count, colours and shadow flag stay set.
        this.groundY = Double.NaN;
        this.dirty = true;
        return this;
    }

    @ApiStatus.Internal
    public boolean hasGround() {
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

    public SceneViewport camera(float yaw, float pitch) {
        // Yaw is stored as given, with no wrapping, while pitch is held to -90..90; the change
        // test compares the unclamped arguments.
        if (this.yaw != yaw || this.pitch != pitch) {
            this.yaw = yaw;
            this.pitch = Mth.clamp(pitch, -90f, 90f);
            this.dirty = true;
        }
        return this;
    }

    public SceneViewport zoom(float zoom) {
        // Clamping before the comparison means asking for 20 while 16 is stored changes nothing
        // and leaves dirty alone.
        zoom = Mth.clamp(zoom, 0.1f, 16f);
        if (this.zoom != zoom) {
            this.zoom = zoom;
            this.dirty = true;
        }
        return this;
    }

    public SceneViewport perspective(float fovDegrees) {
        // Any value at or below 0 becomes 0; others are held to 5..150, so 2 becomes 5 and 200
        // becomes 150.
        fovDegrees = fovDegrees <= 0f ? 0f : Mth.clamp(fovDegrees, 5f, 150f);
        if (this.fov != fovDegrees) {
            this.fov = fovDegrees;
            this.dirty = true;
        }
        return this;
    }

    public float fov() {
        return this.fov;
    }

    public SceneViewport spin(float degreesPerSecond) {
        // Neither spin nor the refresh rate sets dirty.
        this.spin = degreesPerSecond;
        return this;
    }

    public SceneViewport refreshRate(int timesPerSecond) {
        // Held to 1..240, so 0 becomes 1.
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

    public void use() {
        this.lastUsed = System.currentTimeMillis();
    }

    public boolean isReady() {
        // Always false once closed; otherwise true only while the manager returns a view for this
        // instance.
        return !this.closed && SceneViewportManager.view(this) != null;
    }

    public void refresh() {
        // Forces the next takeDirty to return true without changing any content.
        this.dirty = true;
    }

    @Override
    public void close() {
        // A second close does nothing, so remove is called at most once.
        if (!this.closed) {
            this.closed = true;
            SceneViewportManager.remove(this);
        }
    }

    public boolean isClosed() {
        return this.closed;
    }

    @ApiStatus.Internal
    public long lastUsed() {
        return this.lastUsed;
    }

    @ApiStatus.Internal
    public boolean takeDirty() {
        // Read and reset together, so any run of changes between two calls is reported exactly
        // once.
        boolean was = this.dirty;
        this.dirty = false;
        return was;
    }

    public record PlacedBlock(BlockPos pos, BlockState state) {
    }

    public record PlacedBlockEntity(BlockPos pos, BlockEntity blockEntity) {
    }

    /**
     * This yaw turns only the placed entity and is separate from the camera yaw.
     */
    public record PlacedEntity(Entity entity, Vec3 pos, float yaw) {
    }

    public record PlacedItem(ItemStack stack, Vec3 pos, float size) {
    }

    /**
     * upright is true only for sprites added through uprightSprite, which also fixes roll at 0.
     */
    public record PlacedSprite(ResourceLocation texture, Vec3 pos, float width, float height, float roll, int argb,
                               boolean upright) {
    }

    /**
     * Placed by flat x and y floats, not by a Vec3 position like the other records.
     */
    public record PlacedText(FormattedCharSequence text, float x, float y, int color, float scale) {
    }
}
