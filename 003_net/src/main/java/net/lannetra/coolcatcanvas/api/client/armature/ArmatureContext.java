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
 * The environment an armature pose reads from.
 *
 * <p>One context serves every kind of host: an entity, a block entity, an item stack, or anything
 * else. The host's world state is read through the accessors below, and the host itself is
 * available untyped through {@link #owner()}.
 *
 * <p>Accessors that do not apply to the current host return null or a neutral value rather than
 * throwing — a stationary block entity has no {@link #entity()}, and reads as "not moving".
 */
public final class ArmatureContext {

    private Object owner;
    @Nullable private Entity entity;
    @Nullable private BlockEntity blockEntity;
    /**
     * Hosts that are not item stacks get this default instead of null, so stack() never returns
     * null.
     */
    private ItemStack stack = ItemStack.f_41583_;

    private float partialTick;
    private double time;
    private double deltaTime;
    private double animTime;
    private double animLength;

    /** Named locals. Indexes come from {@link MolangVars#slot}. */
    private double[] variables = new double[16];

    /** Scratch cells, one set per context. */
    private double[] temps = new double[8];

    public ArmatureContext(Object owner) {
        setOwner(owner);
    }

    /** Re-anchor the context on a new host, clearing host-specific state but keeping scratch slots. */
    void setOwner(Object owner) {
        this.owner = owner;
        // Every typed field is recomputed, so nothing from the previous host survives; the
        // variables and temps arrays are left untouched.
        this.entity = owner instanceof Entity e ? e : null;
        this.blockEntity = owner instanceof BlockEntity be ? be : null;
        this.stack = owner instanceof ItemStack is ? is : ItemStack.f_41583_;
    }

    /** The untyped host, cast to whatever the caller expects. */
    public <T> T owner() {
        // The cast is unchecked: a wrong type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) owner;
    }

    @Nullable public Entity entity() { return entity; }
    @Nullable public LivingEntity living() { return entity instanceof LivingEntity l ? l : null; }
    @Nullable public BlockEntity blockEntity() { return blockEntity; }
    public ItemStack stack() { return stack; }

    @Nullable
    public Level level() {
        if (entity != null) return entity.m_9236_();
        if (blockEntity != null) return blockEntity.m_58904_();
        // Hosts with no entity or block entity fall back to the client's level, which may itself
        // be null.
        return Minecraft.m_91087_().f_91073_;
    }

    /** Interpolated position of the host, or the camera as a neutral fallback. */
    public Vec3 position() {
        if (entity != null) return entity.m_20318_(partialTick);
        if (blockEntity != null) return Vec3.m_82512_(blockEntity.m_58899_());
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
    }

    @Nullable
    public BlockPos blockPos() {
        if (blockEntity != null) return blockEntity.m_58899_();
        return entity != null ? entity.m_20183_() : null;
    }

    // ─────────────────────────── Time and motion ───────────────────────────

    /** Authored time in seconds. */
    public double time() { return time; }
    public double deltaTime() { return deltaTime; }
    public float partialTick() { return partialTick; }

    /** Time inside the animation currently playing, for clip-scoped expressions. */
    public double animTime() { return animTime; }
    public double animLength() { return animLength; }

    /** Seconds the host has existed. Hosts that are not entities fall back to {@link #time()}. */
    public double lifeTime() {
        // Ticks become seconds at 20 per tick-second, and partialTick adds the fraction: 100 ticks
        // at partialTick 0.5 gives 5.025 s.
        return entity != null ? (entity.f_19797_ + partialTick) / 20.0 : time;
    }

    /** Horizontal ground speed in blocks per second. */
    public double groundSpeed() {
        if (entity == null) return 0;
        // Uses the change since the previous tick, not the interpolated position: 0.15 blocks per
        // tick reads as 3 blocks per second.
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }

    /** Vertical speed in blocks per second, positive rising. */
    public double verticalSpeed() {
        return entity == null ? 0 : (entity.m_20186_() - entity.f_19855_) * 20.0;
    }

    /** True when the host is moving: walk speed for living hosts, ground speed otherwise. */
    public boolean moving() {
        LivingEntity l = living();
        // Living hosts are judged by walk-animation speed with a 0.05 threshold; every other host
        // uses ground speed with a 0.1 threshold.
        if (l != null) return l.f_267362_.m_267711_(partialTick) > 0.05F;
        return groundSpeed() > 0.1;
    }

    /** Vanilla's limb phase, for gaits authored against the walk cycle. */
    public float limbSwing() {
        LivingEntity l = living();
        return l == null ? 0 : l.f_267362_.m_267590_(partialTick);
    }

    /** Vanilla's walk blend, 0 standing to 1 at full stride. */
    public float limbSwingAmount() {
        LivingEntity l = living();
        // Clamped so the blend never reads above 1.
        return l == null ? 0 : Math.min(1, l.f_267362_.m_267711_(partialTick));
    }

    public boolean onGround() { return entity != null && entity.m_20096_(); }
    public boolean inWater() { return entity != null && entity.m_20069_(); }

    // ─────────────────────────────── Head ────────────
    // The body and the head turn independently; headYaw() is the head's yaw relative to the body.

    public float bodyYaw() {
        if (entity instanceof LivingEntity l) return Mth.m_14189_(partialTick, l.f_20884_, l.f_20883_);
        return entity == null ? 0 : entity.m_5675_(partialTick);
    }

    public float headYaw() {
        if (entity instanceof LivingEntity l) {
            float head = Mth.m_14189_(partialTick, l.f_20886_, l.f_20885_);
            // Taken relative to the interpolated body yaw, so a head that faces the same way as
            // the body reads 0.
            return Mth.m_14177_(head - bodyYaw());
        }
        return 0;
    }

    public float headPitch() {
        return entity == null ? 0 : entity.m_5686_(partialTick);
    }

    // ─────────────────────────────── Life ────────────

    public float health() {
        LivingEntity l = living();
        return l == null ? 0 : l.m_21223_();
    }

    public float maxHealth() {
        LivingEntity l = living();
        return l == null ? 0 : l.m_21233_();
    }

    public boolean dead() {
        LivingEntity l = living();
        return l != null && l.m_21224_();
    }

    // ─────────────────────────── Named locals ───────────────────────────
    // By-name access looks the slot up through MolangVars; hot paths resolve a slot index once and
    // use variableSlot() instead.

    public double variable(String name) {
        int slot = MolangVars.existing(name);
        // An unknown name reads 0 without allocating a slot, whereas setVariable always resolves
        // one through slot().
        return slot < 0 ? 0 : variableSlot(slot);
    }

    public ArmatureContext setVariable(String name, double value) {
        setVariableSlot(MolangVars.slot(name), value);
        return this;
    }

    /** Slot-indexed read for compiled expressions. Out-of-range slots read as zero rather than throwing. */
    public double variableSlot(int slot) {
        return slot < variables.length ? variables[slot] : 0;
    }

    public void setVariableSlot(int slot, double value) {
        if (slot >= variables.length) {
            // Grows to at least slot + 1, otherwise doubles: at length 16, slot 20 gives 32 cells
            // and slot 40 gives 41.
            variables = Arrays.copyOf(variables, Math.max(slot + 1, variables.length * 2));
        }
        variables[slot] = value;
    }

    /** Scratch read. Out-of-range slots read as zero. */
    public double tempSlot(int slot) {
        return slot < temps.length ? temps[slot] : 0;
    }

    public void setTempSlot(int slot, double value) {
        if (slot >= temps.length) {
            // Grows the same way as the variables array: at length 8, slot 9 gives 16 cells.
            temps = Arrays.copyOf(temps, Math.max(slot + 1, temps.length * 2));
        }
        temps[slot] = value;
    }

    // ───────────────────────────── Driven by the pipeline ─────────────────────────────

    void advance(double time, double deltaTime, float partialTick) {
        // Every interpolating accessor reads partialTick, so this must run before a pose reads the
        // context.
        this.time = time;
        this.deltaTime = deltaTime;
        this.partialTick = partialTick;
    }

    void setAnim(double animTime, double animLength) {
        this.animTime = animTime;
        this.animLength = animLength;
    }
}
