// Stand-in for the game's Entity (net.minecraft.world.entity): position, rotation, level and id, as CoolCatLib reads them.
// It carries what CoolCatLib's EntitySpawnTrackingMixin adds (SpawnTracking.Tracked).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.lannetra.coolcatcore.internal.event.SpawnTracking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements AttachmentStoreAccess, SpawnTracking.Tracked {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    private boolean removed;
    private boolean onGround;
    protected boolean wasTouchingWater;
    private boolean inRain;
    private int remainingFireTicks;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private Entity vehicle;
    private boolean invisible;

    private AttachmentStore attachments;
    private int portalCooldown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** As CoolCatLib's EntityMixin: the entity's attachments, made when first asked for. */
    @Override
    public AttachmentStore coolcatlib$getAttachments() {
        return attachments;
    }

    @Override
    public AttachmentStore coolcatlib$getOrCreateAttachments() {
        if (attachments == null) {
            attachments = new AttachmentStore(this);
        }
        return attachments;
    }

    /** Writes the entity with its type's id, as the level saves it; one whose type has no id (a player) is not. */
    public boolean save(CompoundTag tag) {
        // Unlike the game's, this stub saves a passenger on its own too.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (removed || id == null) return false;
        tag.put("id", StringTag.valueOf(id.toString()));
        saveWithoutId(tag);
        return true;
    }

    /** Writes the entity's position and UUID, all the stand-in keeps of it. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(new NumericTag(position.x));
        pos.add(new NumericTag(position.y));
        pos.add(new NumericTag(position.z));
        tag.put("Pos", pos);
        tag.put("UUID", StringTag.valueOf(uuid.toString()));
        // CoolCatLib's EntityMixin, at the return of saveWithoutId: the attachments are saved with the entity.
        ServerAttachments.saveWith(attachments, tag, registryAccess());
        return tag;
    }

    /** Reads what saveWithoutId wrote. */
    public void load(CompoundTag tag) {
        ListTag pos = (ListTag) tag.get("Pos");
        setPos(((NumericTag) pos.get(0)).value().doubleValue(), ((NumericTag) pos.get(1)).value().doubleValue(),
            ((NumericTag) pos.get(2)).value().doubleValue());
        uuid = UUID.fromString(((StringTag) tag.get("UUID")).value());
        // CoolCatLib's EntityMixin, at the return of load: the saved attachments are read back.
        ServerAttachments.loadWith(this, tag, registryAccess());
    }

    /** Keeps the entity from using a portal again for a while. */
    public void setPortalCooldown() {
        portalCooldown = 300;
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    /** The position between the last tick's and this one's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick,
            zo + (position.z - zo) * partialTick);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    /**
     * Always 0 in this stub, so every eye position is the feet; the game's gives the type's eye
     * height.
     */
    public float getEyeHeight() {
        return 0.0F;
    }

    public Vec3 getEyePosition() {
        return position.add(0.0, getEyeHeight(), 0.0);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other.position()));
    }

    /** The name shown for this entity: its type's. */
    public Component getDisplayName() {
        return Component.literal(String.valueOf(getType()));
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** Turns by a mouse movement, 0.15 degrees a step; the pitch stays between straight down and straight up. */
    public void turn(double yRot, double xRot) {
        float xRotStep = (float) xRot * 0.15F;
        float yRotStep = (float) yRot * 0.15F;
        this.xRot = Math.clamp(this.xRot + xRotStep, -90.0F, 90.0F);
        this.yRot += yRotStep;
        this.xRotO = Math.clamp(this.xRotO + xRotStep, -90.0F, 90.0F);
        this.yRotO += yRotStep;
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInWaterOrRain() {
        return wasTouchingWater || inRain;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public void removeVehicle() {
        vehicle = null;
    }

    /** The bottom of the stack of vehicles this entity rides, or itself. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && vehicle == other.getVehicle();
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Here this only sets the flag; the game's also takes the entity out of its level.
     */
    public void discard() {
        removed = true;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvisible() {
        return invisible;
    }

    /**
     * There is no team check here; in the game, a teammate allowed to see invisible friends also
     * sees it.
     */
    public boolean isInvisibleTo(Player player) {
        return !player.isSpectator() && isInvisible();
    }

    /**
     * Fixed for every type here, as are the height and the box; the game's sizes come from the
     * entity type.
     */
    public float getBbWidth() {
        return 0.6F;
    }

    public float getBbHeight() {
        return 1.8F;
    }

    /** The entity's box: 0.6 wide and 1.8 high, standing on its position. */
    public AABB getBoundingBox() {
        return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8, position.z + 0.3);
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    /** Whether the camera is near enough to draw the entity: 64 box sizes. */
    public boolean shouldRender(double camX, double camY, double camZ) {
        // The game's scales the box's mean edge by the view distance setting, not a fixed height.
        double dx = getX() - camX, dy = getY() - camY, dz = getZ() - camZ;
        double far = 64.0 * 1.8;
        return dx * dx + dy * dy + dz * dz < far * far;
    }

    /** One game tick: the previous position and rotation are kept for interpolation. */
    public void tick() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    // As CoolCatLib's EntitySpawnTrackingMixin: why the entity spawned, and whether its spawn was asked and refused.
    private MobSpawnType spawnReason;
    private boolean spawnAsked;
    private boolean spawnRefused;

    @Override
    public void coolcatlib$setSpawnReason(MobSpawnType reason) {
        spawnReason = reason;
    }

    @Override
    public MobSpawnType coolcatlib$getSpawnReason() {
        return spawnReason;
    }

    @Override
    public void coolcatlib$markSpawnAsked() {
        spawnAsked = true;
    }

    @Override
    public boolean coolcatlib$wasSpawnAsked() {
        return spawnAsked;
    }

    @Override
    public void coolcatlib$refuseSpawn() {
        spawnRefused = true;
    }

    @Override
    public boolean coolcatlib$isSpawnRefused() {
        return spawnRefused;
    }
}
