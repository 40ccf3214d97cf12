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
 * Per-owner inputs for an armature: the owner itself, timing, common signals read off the
 * entity, and numeric variables addressed by name or slot.
 */
public final class ArmatureContext {
    private Object owner;
    @Nullable private Entity entity;
    @Nullable private BlockEntity blockEntity;
    private ItemStack stack = ItemStack.EMPTY;

    private float partialTick;
    private double time;
    private double deltaTime;
    private double animTime;
    private double animLength;

    /**
     * Slot storage starts small and grows on write. Reads past the end return 0, so unwritten
     * slots act as 0 without growing the arrays. A negative slot throws on both read and write.
     */
    private double[] variables = new double[16];
    private double[] temps = new double[8];

    public ArmatureContext(Object owner) {
        setOwner(owner);
    }

    // ---- owner and world access ----

    @SuppressWarnings("unchecked")
    public <T> T owner() {
        return (T) this.owner;
    }

    @Nullable
    public Entity entity() {
        return this.entity;
    }

    @Nullable
    public LivingEntity living() {
        return this.entity instanceof LivingEntity living ? living : null;
    }

    @Nullable
    public BlockEntity blockEntity() {
        return this.blockEntity;
    }

    public ItemStack stack() {
        return this.stack;
    }

    /** The owner's level, or the client level for owners that are neither entity nor block entity. */
    @Nullable
    public Level level() {
        if (this.entity != null) {
            return this.entity.level();
        }
        if (this.blockEntity != null) {
            return this.blockEntity.getLevel();
        }
        // Falls back to the client level, which is null while no world is loaded.
        return Minecraft.getInstance().level;
    }

    /**
     * A world position for the owner (interpolated for entities, block center for block
     * entities). Other owners have none; the camera position is returned instead.
     */
    public Vec3 position() {
        if (this.entity != null) {
            return this.entity.getPosition(this.partialTick);
        } else if (this.blockEntity != null) {
            // Block center: the block position plus 0.5 on each axis.
            return Vec3.atCenterOf(this.blockEntity.getBlockPos());
        }
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    @Nullable
    public BlockPos blockPos() {
        if (this.blockEntity != null) {
            return this.blockEntity.getBlockPos();
        }
        return this.entity != null ? this.entity.blockPosition() : null;
    }

    // ---- time ----

    public double time() {
        return this.time;
    }

    public double deltaTime() {
        return this.deltaTime;
    }

    public float partialTick() {
        return this.partialTick;
    }

    public double animTime() {
        return this.animTime;
    }

    public double animLength() {
        return this.animLength;
    }

    /** Seconds the entity has existed (its {@code tickCount}), or {@link #time()} without one. */
    public double lifeTime() {
        // Converts ticks to seconds at 20 ticks per second, with partialTick for smoothness. For
        // example, tickCount 40 and partialTick 0.5 give 2.025 s.
        return this.entity != null ? (this.entity.tickCount + this.partialTick) / 20.0 : this.time;
    }

    // ---- locomotion and posture ----

    /** Ground speed in blocks per second, from the horizontal displacement since the last tick. */
    public double groundSpeed() {
        if (this.entity == null) {
            return 0.0;
        }
        double dx = this.entity.getX() - this.entity.xo;
        double dz = this.entity.getZ() - this.entity.zo;
        // Per-tick displacement times 20 ticks per second. For example, dx 0.3 and dz 0.4 give 0.5
        // blocks per tick, or 10 blocks per second.
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }

    /** Vertical speed in blocks per second; positive is rising. */
    public double verticalSpeed() {
        return this.entity == null ? 0.0 : (this.entity.getY() - this.entity.yo) * 20.0;
    }

    public boolean moving() {
        LivingEntity living = living();
        if (living != null) {
            // Living entities use the vanilla walk animation speed. Other entities fall back to
            // raw ground speed above 0.1 blocks per second.
            return living.walkAnimation.speed(this.partialTick) > 0.05F;
        }
        return groundSpeed() > 0.1;
    }

    /** The vanilla limb-swing cycle, for rigs built around it. */
    public float limbSwing() {
        LivingEntity living = living();
        return living == null ? 0.0F : living.walkAnimation.position(this.partialTick);
    }

    public float limbSwingAmount() {
        LivingEntity living = living();
        // Walk speed can exceed 1, so it is capped to keep the amount within 0..1.
        return living == null ? 0.0F : Math.min(1.0F, living.walkAnimation.speed(this.partialTick));
    }

    public boolean onGround() {
        return this.entity != null && this.entity.onGround();
    }

    public boolean inWater() {
        return this.entity != null && this.entity.isInWater();
    }

    /** Interpolated body yaw for living entities, view yaw otherwise. */
    public float bodyYaw() {
        if (this.entity instanceof LivingEntity living) {
            return Mth.rotLerp(this.partialTick, living.yBodyRotO, living.yBodyRot);
        }
        return this.entity == null ? 0.0F : this.entity.getViewYRot(this.partialTick);
    }

    /** Head yaw relative to the body, in degrees; 0 for non-living owners. */
    public float headYaw() {
        if (this.entity instanceof LivingEntity living) {
            float head = Mth.rotLerp(this.partialTick, living.yHeadRotO, living.yHeadRot);
            // wrapDegrees keeps the result in -180..180. A head at 350 over a body at 10 gives
            // -20, not 340.
            return Mth.wrapDegrees(head - bodyYaw());
        }
        return 0.0F;
    }

    public float headPitch() {
        return this.entity == null ? 0.0F : this.entity.getViewXRot(this.partialTick);
    }

    // ---- health ----

    public float health() {
        LivingEntity living = living();
        return living == null ? 0.0F : living.getHealth();
    }

    public float maxHealth() {
        LivingEntity living = living();
        return living == null ? 0.0F : living.getMaxHealth();
    }

    public boolean dead() {
        LivingEntity living = living();
        return living != null && living.isDeadOrDying();
    }

    // ---- variables ----

    /**
     * Reads a variable by name (no {@code variable.} prefix); 0 when the name has no slot.
     */
    public double variable(String name) {
        // Reads use existing() and writes use slot(). A negative result means the name has no
        // slot, and it reads as 0.
        int slot = MolangVars.existing(name);
        if (slot >= 0) {
            return variableSlot(slot);
        }
        return 0.0;
    }

    /** Sets a variable by name. */
    public ArmatureContext setVariable(String name, double value) {
        setVariableSlot(MolangVars.slot(name), value);
        return this;
    }

    /** Reads a variable slot directly; 0 for slots never written. */
    public double variableSlot(int slot) {
        return slot < this.variables.length ? this.variables[slot] : 0.0;
    }

    public void setVariableSlot(int slot, double value) {
        if (slot >= this.variables.length) {
            // Grows to at least slot + 1 and at least doubles. Writing slot 40 into 16 entries
            // grows to 41; writing slot 20 grows to 32.
            this.variables = Arrays.copyOf(this.variables, Math.max(slot + 1, this.variables.length * 2));
        }
        this.variables[slot] = value;
    }

    /** Reads a scratch slot; 0 for slots never written. */
    public double tempSlot(int slot) {
        return slot < this.temps.length ? this.temps[slot] : 0.0;
    }

    /** Writes a scratch slot, growing the storage as needed. */
    public void setTempSlot(int slot, double value) {
        if (slot >= this.temps.length) {
            this.temps = Arrays.copyOf(this.temps, Math.max(slot + 1, this.temps.length * 2));
        }
        this.temps[slot] = value;
    }

    // ---- internal feed ----

    void setOwner(Object object) {
        // Every typed view is reset on each call, so switching owners never leaves a stale entity,
        // block entity or stack. Anything that is not an ItemStack sets stack to EMPTY.
        this.owner = object;
        this.entity = object instanceof Entity e ? e : null;
        this.blockEntity = object instanceof BlockEntity b ? b : null;
        this.stack = object instanceof ItemStack s ? s : ItemStack.EMPTY;
    }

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
