/*
 * Holds what an armature animation reads while it is evaluated: the owner object, the frame timing
 * and growable slot arrays for Molang variables and temporaries. setOwner sorts the owner into
 * entity, block entity or item stack. Accessors then derive Minecraft values from whichever one is
 * set, with fallbacks for owners that have none. Same-package code must call advance and setAnim
 * before the timing accessors mean anything, because the fields default to zero. A context can be
 * reused across owners, since setOwner overwrites all three typed fields but leaves variables and
 * temps as they are.
 */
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
     * Indexed by slots handed out by MolangVars; starts with 16 entries and only grows, in
     * setVariableSlot.
     */
    private double[] variables = new double[16];
    /**
     * Scratch values indexed by slot; starts with 8 entries and grows in setTempSlot.
     */
    private double[] temps = new double[8];

    public ArmatureContext(Object owner) {
        this.setOwner(owner);
    }

    // Minecraft side

    @SuppressWarnings("unchecked")
    public <T> T owner() {
        // Unchecked cast, so asking for the wrong T fails with ClassCastException where the caller
        // stores the result, not here.
        return (T) owner;
    }

    public @Nullable Entity entity() {
        return entity;
    }

    public @Nullable LivingEntity living() {
        return entity instanceof LivingEntity living ? living : null;
    }

    public @Nullable BlockEntity blockEntity() {
        return blockEntity;
    }

    public ItemStack stack() {
        return stack;
    }

    public @Nullable Level level() {
        if (entity != null) return entity.level();
        if (blockEntity != null) return blockEntity.getLevel();
        // Item-stack and other owners fall back to the client's current level, which is null when
        // no world is loaded.
        return Minecraft.getInstance().level;
    }

    public Vec3 position() {
        if (entity != null) return entity.getPosition(partialTick);
        if (blockEntity != null) return Vec3.atCenterOf(blockEntity.getBlockPos());
        // Owners that are neither entities nor block entities report the camera position, so
        // distance_from_camera evaluates to 0 for them.
        return Minecraft.getInstance().gameRenderer.getMainCamera().position();
    }

    public @Nullable BlockPos blockPos() {
        if (blockEntity != null) return blockEntity.getBlockPos();
        return entity == null ? null : entity.blockPosition();
    }

    // Frame values

    public double time() {
        return time;
    }

    public double deltaTime() {
        return deltaTime;
    }

    public float partialTick() {
        return partialTick;
    }

    public double animTime() {
        return animTime;
    }

    public double animLength() {
        return animLength;
    }

    public double lifeTime() {
        // Converts ticks to seconds at 20 ticks per second; tickCount 40 with partialTick 0.5
        // gives 40.5 / 20 = 2.025 s. Owners that are not entities use the frame time instead.
        return entity != null ? (entity.tickCount + partialTick) / 20.0 : time;
    }

    public double groundSpeed() {
        if (entity == null) return 0;
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        // Horizontal movement over the last tick, scaled to blocks per second; dx 0.3 and dz 0.4
        // give 0.5 * 20 = 10.
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }

    public double verticalSpeed() {
        // Same per-tick scaling as groundSpeed, signed so that rising is positive.
        return entity == null ? 0 : (entity.getY() - entity.yo) * 20.0;
    }

    public boolean moving() {
        LivingEntity living = living();
        // Living entities use the interpolated walk-animation speed; other entities fall back to a
        // ground speed above 0.1 blocks per second.
        if (living != null) return living.walkAnimation.speed(partialTick) > 0.05F;
        return groundSpeed() > 0.1;
    }

    public float limbSwing() {
        LivingEntity living = living();
        return living == null ? 0 : living.walkAnimation.position(partialTick);
    }

    public float limbSwingAmount() {
        LivingEntity living = living();
        // Capped at 1, so fast movement cannot push the swing amount past full.
        return living == null ? 0 : Math.min(1, living.walkAnimation.speed(partialTick));
    }

    public boolean onGround() {
        return entity != null && entity.onGround();
    }

    public boolean inWater() {
        return entity != null && entity.isInWater();
    }

    public float bodyYaw() {
        if (entity instanceof LivingEntity living) {
            // rotLerp interpolates along the shorter way around the angle circle between the
            // previous and current body rotation.
            return Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
        }
        return entity == null ? 0 : entity.getYRot(partialTick);
    }

    public float headYaw() {
        if (entity instanceof LivingEntity living) {
            float head = Mth.rotLerp(partialTick, living.yHeadRotO, living.yHeadRot);
            // Yaw relative to the body, wrapped into the ±180 range; head 170 and body -170 give
            // 340, which wraps to -20.
            return Mth.wrapDegrees(head - bodyYaw());
        }
        return 0;
    }

    public float headPitch() {
        return entity == null ? 0 : entity.getXRot(partialTick);
    }

    public float health() {
        LivingEntity living = living();
        return living == null ? 0 : living.getHealth();
    }

    public float maxHealth() {
        LivingEntity living = living();
        return living == null ? 0 : living.getMaxHealth();
    }

    public boolean dead() {
        LivingEntity living = living();
        return living != null && living.isDeadOrDying();
    }

    // Variables and temporaries

    public double variable(String name) {
        // Unknown names read as 0 without claiming a slot, because existing reports them as a
        // negative slot.
        int slot = MolangVars.existing(name);
        return slot < 0 ? 0 : this.variableSlot(slot);
    }

    public ArmatureContext setVariable(String name, double value) {
        // Uses MolangVars.slot rather than existing, and returns this so calls can be chained.
        this.setVariableSlot(MolangVars.slot(name), value);
        return this;
    }

    public double variableSlot(int slot) {
        // Slots past the end read as 0, the same value as a slot inside the array that was never
        // written.
        return slot < variables.length ? variables[slot] : 0;
    }

    public void setVariableSlot(int slot, double value) {
        if (slot >= variables.length)
            variables = Arrays.copyOf(variables, Math.max(slot + 1, variables.length * 2));
        variables[slot] = value;
    }

    public double tempSlot(int slot) {
        return slot < temps.length ? temps[slot] : 0;
    }

    public void setTempSlot(int slot, double value) {
        if (slot >= temps.length)
            temps = Arrays.copyOf(temps, Math.max(slot + 1, temps.length * 2));
        temps[slot] = value;
    }

    // Package-private mutators

    void setOwner(Object owner) {
        this.owner = owner;
        // At most one of entity, blockEntity and stack describes the owner; the others are
        // cleared, so state from a previous owner does not leak.
        this.entity = owner instanceof Entity e ? e : null;
        this.blockEntity = owner instanceof BlockEntity b ? b : null;
        // Falls back to ItemStack.EMPTY rather than null, so stack() never returns null.
        this.stack = owner instanceof ItemStack s ? s : ItemStack.EMPTY;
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
