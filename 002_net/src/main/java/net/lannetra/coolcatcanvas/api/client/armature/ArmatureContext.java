package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Arrays;

import net.lannetra.coolcatcanvas.internal.client.armature.molang.MolangVars;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The world/entity facts an expression reads each frame: live entity state, time and the named
 * variable slots.
 */
public final class ArmatureContext {
    /**
     * The owner as given. setOwner derives the entity, block entity and stack views from it, so
     * set it only through setOwner.
     */
    private Object owner;
    @Nullable
    private Entity entity;
    @Nullable
    private BlockEntity blockEntity;
    private ItemStack stack = ItemStack.EMPTY;

    private float partialTick;
    private double time;
    private double deltaTime;
    private double animTime;
    private double animLength;

    /**
     * Slot stores start at 16 variables and 8 temporaries and grow on write. A slot that was
     * resolved but never written reads as 0.
     */
    private double[] variables = new double[16];
    private double[] temps = new double[8];

    public ArmatureContext(Object owner) {
        setOwner(owner);
    }

    /**
     * The object this pose belongs to: an {@link Entity}, {@link BlockEntity} or {@link ItemStack};
     * may be <code>null</code>. Expression inputs get their values from this.
     */
    public <T> T owner() {
        //noinspection unchecked
        return (T) owner;
    }

    /**
     * The owning entity, or <code>null</code> for block/item owners. Expression inputs read their
     * values from this.
     */
    @Nullable
    public Entity entity() {
        return entity;
    }

    /**
     * The owning living entity, or <code>null</code> when the owner isn't one.
     */
    @Nullable
    public LivingEntity living() {
        return entity instanceof LivingEntity le ? le : null;
    }

    /**
     * The owning block entity, or <code>null</code> when the owner isn't a block entity.
     */
    @Nullable
    public BlockEntity blockEntity() {
        return blockEntity;
    }

    /**
     * The owning item stack, or {@link ItemStack#EMPTY} when the owner isn't an item.
     */
    public ItemStack stack() {
        return stack;
    }

    /**
     * The world the owner is in, falling back to the client level so held items work.
     */
    @Nullable
    public Level level() {
        // Held or inventory items have neither an entity nor a block entity, so their world is the
        // client's level, which may itself be null.
        if (entity != null) return entity.level();
        if (blockEntity != null) return blockEntity.getLevel();
        return Minecraft.getInstance().level;
    }

    /**
     * The owner's world position (interpolated for entities).
     */
    public Vec3 position() {
        if (entity != null) return entity.getPosition(partialTick);
        if (blockEntity != null) return Vec3.atCenterOf(blockEntity.getBlockPos());
        // An owner with no entity or block entity is placed at the camera.
        return Minecraft.getInstance().gameRenderer.mainCamera().position();
    }

    /**
     * The owner's block position, regardless of owner type.
     */
    @Nullable
    public BlockPos blockPos() {
        if (blockEntity != null) return blockEntity.getBlockPos();
        return entity != null ? entity.blockPosition() : null;
    }

    /**
     * The current time in seconds.
     */
    public double time() {
        return time;
    }

    /**
     * Seconds since the last frame.
     */
    public double deltaTime() {
        return deltaTime;
    }

    public float partialTick() {
        return partialTick;
    }

    /**
     * Seconds into the current clip.
     */
    public double animTime() {
        return animTime;
    }

    /**
     * Length of the current clip in seconds.
     */
    public double animLength() {
        return animLength;
    }

    /**
     * Owner-relative age in seconds: ticks alive for an entity, else {@link #time()}.
     */
    public double lifeTime() {
        // Uses 20 ticks per second. For example, tickCount 40 with partialTick 0.5 gives 40.5 / 20
        // = 2.025 seconds.
        return entity != null ? (entity.tickCount + partialTick) / 20.0 : time;
    }

    /**
     * Horizontal speed in blocks per second.
     */
    public double groundSpeed() {
        if (entity == null) return 0.0;
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        // The distance moved since the last tick, times 20 ticks per second. For example, dx 0.3
        // and dz 0.4 give 0.5 per tick, which is 10 blocks per second.
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }

    /**
     * Signed vertical speed in blocks per second.
     */
    public double verticalSpeed() {
        return entity == null ? 0.0 : (entity.getY() - entity.yo) * 20.0;
    }

    /**
     * Whether the owner is moving, by limb speed for living owners, position otherwise.
     */
    public boolean moving() {
        LivingEntity le = living();
        // Living owners count as moving above a limb speed of 0.05. Others count as moving above
        // 0.1 blocks per second of ground speed.
        if (le != null) return le.walkAnimation.speed(partialTick) > 0.05F;
        return groundSpeed() > 0.1;
    }

    /**
     * The walk cycle phase from vanilla's limb swing.
     */
    public float limbSwing() {
        LivingEntity le = living();
        return le == null ? 0.0F : le.walkAnimation.position(partialTick);
    }

    /**
     * The walk cycle amplitude from vanilla's limb swing, 0&ndash;1.
     */
    public float limbSwingAmount() {
        LivingEntity le = living();
        // Clamped so the amplitude is never above 1.
        return le == null ? 0.0F : Math.min(1.0F, le.walkAnimation.speed(partialTick));
    }

    public boolean onGround() {
        return entity != null && entity.onGround();
    }

    public boolean inWater() {
        return entity != null && entity.isInWater();
    }

    /**
     * The owner's interpolated body yaw in degrees.
     */
    public float bodyYaw() {
        // rotLerp interpolates across the ±180 seam the short way. Non-living entities use their
        // own interpolated yaw.
        if (entity instanceof LivingEntity le) return Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot);
        return entity == null ? 0.0F : entity.getYRot(partialTick);
    }

    /**
     * Head yaw relative to the body, in degrees.
     */
    public float headYaw() {
        if (entity instanceof LivingEntity le) {
            float head = Mth.rotLerp(partialTick, le.yHeadRotO, le.yHeadRot);
            // Wrapped into -180..180. For example, a head at 170 over a body at -170 gives 340,
            // which wraps to -20.
            return Mth.wrapDegrees(head - bodyYaw());
        }
        return 0.0F;
    }

    public float headPitch() {
        return entity == null ? 0.0F : entity.getXRot(partialTick);
    }

    public float health() {
        LivingEntity le = living();
        return le == null ? 0.0F : le.getHealth();
    }

    public float maxHealth() {
        LivingEntity le = living();
        return le == null ? 0.0F : le.getMaxHealth();
    }

    public boolean dead() {
        LivingEntity le = living();
        return le != null && le.isDeadOrDying();
    }

    /**
     * A named variable, <code>0</code> when unset. The per-frame path is
     * {@link #variableSlot(int)} with a slot resolved once through {@link MolangVars#slot(String)}.
     */
    public double variable(String name) {
        // A negative slot means the name has no resolved slot, and it reads as 0. Writing goes
        // through MolangVars.slot instead.
        int slot = MolangVars.existing(name);
        return slot < 0 ? 0.0 : variableSlot(slot);
    }

    /**
     * Sets a named variable through its resolved slot.
     */
    public ArmatureContext setVariable(String name, double value) {
        setVariableSlot(MolangVars.slot(name), value);
        return this;
    }

    /**
     * Reads a variable by its resolved slot. A read past the current slot count is
     * <code>0</code>, never in error.
     */
    public double variableSlot(int slot) {
        // Slots must be non-negative; only the upper end is range-checked.
        return slot < variables.length ? variables[slot] : 0.0;
    }

    /**
     * Writes a variable by its resolved slot, growing the store when needed.
     */
    public void setVariableSlot(int slot, double value) {
        // Grows to at least slot + 1, and to at least double the current length. For example, slot
        // 20 of 16 grows to 32, and slot 40 of 16 grows to 41.
        if (slot >= variables.length) variables = Arrays.copyOf(variables, Math.max(slot + 1, variables.length * 2));
        variables[slot] = value;
    }

    /**
     * Reads the temporary of <code>slot</code>, <code>0</code> past the current slot count.
     */
    public double tempSlot(int slot) {
        return slot < temps.length ? temps[slot] : 0.0;
    }

    /**
     * Writes the temporary of <code>slot</code>, growing the store when needed.
     */
    public void setTempSlot(int slot, double value) {
        if (slot >= temps.length) temps = Arrays.copyOf(temps, Math.max(slot + 1, temps.length * 2));
        temps[slot] = value;
    }

    /**
     * All three views are reassigned each time, so changing the owner's type leaves none from the
     * previous owner.
     */
    void setOwner(Object owner) {
        this.owner = owner;
        this.entity = owner instanceof Entity e ? e : null;
        this.blockEntity = owner instanceof BlockEntity be ? be : null;
        this.stack = owner instanceof ItemStack s ? s : ItemStack.EMPTY;
    }

    /**
     * partialTick feeds every interpolated getter, so set it before expressions read the pose for
     * this frame.
     */
    void advance(double time, double deltaTime, float partialTick) {
        this.time = time;
        this.deltaTime = deltaTime;
        this.partialTick = partialTick;
    }

    void setAnim(double animTime, double animLength) {
        this.animTime = animTime;
        this.animLength = animLength;
    }
}
