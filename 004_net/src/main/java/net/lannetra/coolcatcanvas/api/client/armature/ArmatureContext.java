/*
 * Per-owner evaluation state for armature animation. It holds the owner object and splits it into
 * entity, block entity or item stack views. It stores timing set by the package-private advance
 * and setAnim, and exposes derived motion, pose and health readings plus growable variable and
 * temp slot arrays. Getters fall back to neutral values (zero, false, null or the empty stack)
 * when the owner is not the kind they need. Time and partial-tick readings stay zero until advance
 * is called.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Arrays;

import net.lannetra.coolcatcanvas.internal.client.armature.molang.MolangVars;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

public final class ArmatureContext {
    private Object owner;
    @Nullable private class_1297 entity;
    @Nullable private class_2586 blockEntity;
    /**
     * Starts as the empty-stack constant, so stack() never returns null even when the owner is not
     * a stack.
     */
    private class_1799 stack = class_1799.field_8037;

    private float partialTick;
    private double time;
    private double deltaTime;
    private double animTime;
    private double animLength;

    /**
     * Indexed by slots from MolangVars and grown on demand in setVariableSlot, so its length is
     * only a lower bound on the slots in use.
     */
    private double[] variables = new double[16];

    /**
     * Scratch slots that grow the same way as variables.
     */
    private double[] temps = new double[8];

    public ArmatureContext(Object owner) {
        setOwner(owner);
    }


    /**
     * Unchecked cast: a caller asking for the wrong type gets a ClassCastException where it
     * assigns the result, not inside this method.
     */
    public <T> T owner() {
        @SuppressWarnings("unchecked") T t = (T) owner;
        return t;
    }

    @Nullable
    public class_1297 entity() {
        return entity;
    }

    @Nullable
    public class_1309 living() {
        return entity instanceof class_1309 l ? l : null;
    }

    @Nullable
    public class_2586 blockEntity() {
        return blockEntity;
    }

    public class_1799 stack() {
        return stack;
    }

    @Nullable
    public class_1937 level() {
        // Tries the entity first, then the block entity, and otherwise falls back to a field
        // reached through class_310.method_1551(), which may be null.
        if (entity != null) return entity.method_37908();
        if (blockEntity != null) return blockEntity.method_10997();
        return class_310.method_1551().field_1687;
    }

    public class_243 position() {
        if (entity != null) return entity.method_30950(partialTick);
        if (blockEntity != null) {
            class_2338 pos = blockEntity.method_11016();
            return class_243.method_24953(pos);
        }
        // Used when the owner is neither an entity nor a block entity; the position then comes
        // through class_310.method_1551() instead of from the owner.
        return class_310.method_1551().field_1773.method_19418().method_19326();
    }

    @Nullable
    public class_2338 blockPos() {
        if (blockEntity != null) return blockEntity.method_11016();
        return entity != null ? entity.method_24515() : null;
    }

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
        // Adds partialTick to field_6012 and divides by 20; for example 40 plus 0.5 gives 2.025.
        // Owners without an entity use the clock time instead.
        return entity != null ? (entity.field_6012 + partialTick) / 20.0 : time;
    }

    public double groundSpeed() {
        if (entity == null) return 0.0;
        // Takes the horizontal length of the two coordinate differences and scales it by 20; for
        // example dx 0.3 and dz 0.4 give 0.5 times 20 = 10.
        double dx = entity.method_23317() - entity.field_6014;
        double dz = entity.method_23321() - entity.field_5969;
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }

    public double verticalSpeed() {
        // Takes the same kind of difference, scaled by 20, on the method_23318 and field_6036
        // pair.
        return entity == null ? 0.0 : (entity.method_23318() - entity.field_6036) * 20.0;
    }


    public boolean moving() {
        class_1309 living = living();
        // Living owners compare the field_42108 amount at partialTick against 0.05. Other entities
        // fall back to groundSpeed above 0.1, and with no entity groundSpeed is 0, so the result
        // is false.
        return living != null ? living.field_42108.method_48570(partialTick) > 0.05F : groundSpeed() > 0.1;
    }

    public float limbSwing() {
        class_1309 living = living();
        return living == null ? 0.0F : living.field_42108.method_48572(partialTick);
    }

    public float limbSwingAmount() {
        class_1309 living = living();
        // Capped at 1 from above; no lower clamp is applied.
        return living == null ? 0.0F : Math.min(1.0F, living.field_42108.method_48570(partialTick));
    }

    public boolean onGround() {
        return entity != null && entity.method_24828();
    }

    public boolean inWater() {
        return this.entity != null && this.entity.method_5799();
    }

    public float bodyYaw() {
        // Living owners blend field_6220 toward field_6283 by partialTick. Other entities use
        // method_5705, and with no entity the result is 0.
        if (entity instanceof class_1309 l)
            return class_3532.method_17821(partialTick, l.field_6220, l.field_6283);
        return entity == null ? 0.0F : entity.method_5705(partialTick);
    }

    public float headYaw() {
        if (entity instanceof class_1309 l) {
            float head = class_3532.method_17821(partialTick, l.field_6259, l.field_6241);
            // The head value is made relative to bodyYaw before method_15393, so it is an offset
            // from the body rather than an absolute value.
            return class_3532.method_15393(head - bodyYaw());
        }
        return 0.0F;
    }

    public float headPitch() {
        return entity == null ? 0.0F : entity.method_5695(partialTick);
    }

    public float health() {
        class_1309 living = living();
        return living == null ? 0 : living.method_6032();
    }

    public float maxHealth() {
        class_1309 living = living();
        return living == null ? 0 : living.method_6063();
    }

    public boolean dead() {
        class_1309 living = living();
        return living != null && living.method_29504();
    }


    public double variable(String name) {
        // An unknown name gives a negative slot, which reads as 0 without registering the name.
        // setVariable uses MolangVars.slot instead.
        int slot = MolangVars.existing(name);
        return slot < 0 ? 0.0 : variableSlot(slot);
    }

    public ArmatureContext setVariable(String name, double value) {
        setVariableSlot(MolangVars.slot(name), value);
        return this;
    }

    public double variableSlot(int slot) {
        // Slots past the end of the array read as 0 rather than throwing.
        return slot < variables.length ? variables[slot] : 0.0;
    }

    public void setVariableSlot(int slot, double value) {
        // Grows to at least slot+1 and at least double the old length; with length 16, slot 40
        // gives 41 and slot 20 gives 32. copyOf keeps the earlier values.
        if (slot >= variables.length) variables = Arrays.copyOf(variables, Math.max(slot + 1, variables.length * 2));
        variables[slot] = value;
    }

    public double tempSlot(int slot) {
        return slot < temps.length ? temps[slot] : 0.0;
    }

    public void setTempSlot(int slot, double value) {
        if (slot >= temps.length) temps = Arrays.copyOf(temps, Math.max(slot + 1, temps.length * 2));
        temps[slot] = value;
    }


    void setOwner(Object newOwner) {
        this.owner = newOwner;
        // Each view is recomputed from the new owner, so switching owners never leaves a stale
        // entity or block entity behind; stack resets to the empty constant.
        this.entity = newOwner instanceof class_1297 e ? e : null;
        this.blockEntity = newOwner instanceof class_2586 b ? b : null;
        this.stack = newOwner instanceof class_1799 s ? s : class_1799.field_8037;
    }

    void advance(double time, double deltaTime, float partialTick) {
        this.time = time;
        this.deltaTime = deltaTime;
        this.partialTick = partialTick;
    }

    /**
     * Both values are stored as given; nothing here checks animTime against animLength.
     */
    void setAnim(double animTime, double animLength) {
        this.animTime = animTime;
        this.animLength = animLength;
    }
}
