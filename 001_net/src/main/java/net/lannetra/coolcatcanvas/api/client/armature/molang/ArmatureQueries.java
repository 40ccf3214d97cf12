/*
 * Maps query names to functions that read a value from an ArmatureContext. The static block
 * installs the built-ins when the class loads, keyed directly as "query." plus the name. Public
 * callers add or replace entries through register, which normalizes the name with MolangVars, and
 * read them through get, which normalizes the lookup name. Flags yield 1 or 0 and other queries
 * yield plain numbers. The shared TreeMap is touched only through synchronized methods or during
 * class initialization.
 */
package net.lannetra.coolcatcanvas.api.client.armature.molang;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.internal.client.armature.molang.MolangVars;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of named Molang queries, keyed by their normalized "query." name.
 */
public final class ArmatureQueries {
    @FunctionalInterface
    public interface Query {
        /**
         * args holds the call's arguments; none of the built-in queries read it.
         */
        double get(ArmatureContext context, double[] args);
    }

    private static final Map<String, Query> QUERIES = new TreeMap<>();

    static {
        simple("anim_time", ArmatureContext::animTime);
        simple("anim_length", ArmatureContext::animLength);
        simple("life_time", ArmatureContext::lifeTime);
        simple("delta_time", ArmatureContext::deltaTime);
        // Game time in ticks, or 0 when there is no level.
        simple("time_stamp", ctx -> { Level level = ctx.level(); return level == null ? 0 : level.getGameTime(); });
        simple("ground_speed", ArmatureContext::groundSpeed);
        simple("vertical_speed", ArmatureContext::verticalSpeed);
        simple("modified_move_speed", ArmatureContext::limbSwingAmount);
        simple("limb_swing_amount", ArmatureContext::limbSwingAmount);
        simple("modified_distance_moved", ArmatureContext::limbSwing);
        simple("limb_swing", ArmatureContext::limbSwing);
        simple("head_x_rotation", ArmatureContext::headPitch);
        simple("head_y_rotation", ArmatureContext::headYaw);
        simple("body_y_rotation", ArmatureContext::bodyYaw);
        simple("yaw_speed", ctx -> {
            Entity entity = ctx.entity();
            // Change in body rotation over the last tick, in degrees per second; 2 degrees per
            // tick gives 40.
            if (entity instanceof LivingEntity living) return (living.yBodyRot - living.yBodyRotO) * 20.0;
            return entity == null ? 0 : (entity.getYRot() - entity.yRotO) * 20.0;
        });
        flag("is_on_ground", ArmatureContext::onGround);
        flag("is_in_water", ArmatureContext::inWater);
        flag("is_in_water_or_rain", ctx -> ctx.entity() != null && ctx.entity().isInWaterOrRain());
        flag("is_on_fire", ctx -> ctx.entity() != null && ctx.entity().isOnFire());
        flag("is_sneaking", ctx -> ctx.entity() != null && ctx.entity().isShiftKeyDown());
        flag("is_sprinting", ctx -> ctx.entity() != null && ctx.entity().isSprinting());
        flag("is_swimming", ctx -> ctx.entity() != null && ctx.entity().isSwimming());
        flag("is_riding", ctx -> ctx.entity() != null && ctx.entity().isPassenger());
        flag("is_baby", ctx -> ctx.living() != null && ctx.living().isBaby());
        flag("is_moving", ArmatureContext::moving);
        // Owners with no entity count as alive and read 1.
        flag("is_alive", ctx -> ctx.entity() == null || ctx.entity().isAlive());
        simple("health", ArmatureContext::health);
        simple("max_health", ArmatureContext::maxHealth);
        simple("hurt_time", ctx -> ctx.living() == null ? 0 : ctx.living().hurtTime);
        simple("death_time", ctx -> ctx.living() == null ? 0 : ctx.living().deathTime);
        // Owners that are not living read 1 instead of 0.
        simple("scale", ctx -> ctx.living() == null ? 1 : ctx.living().getScale());
        // Fraction of the 24000-tick day; a clock of 30000 leaves 6000, which gives 0.25.
        simple("time_of_day", ctx -> { Level level = ctx.level(); return level == null ? 0 : (level.getOverworldClockTime() % 24000L) / 24000.0; });
        // Whole days elapsed, modulo 8; a clock of 30000 is day 1, so phase 1, and 200000 is day
        // 8, so phase 0.
        simple("moon_phase", ctx -> { Level level = ctx.level(); return level == null ? 0 : (level.getOverworldClockTime() / 24000L) % 8; });
        simple("distance_from_camera", ctx -> ctx.position().distanceTo(Minecraft.getInstance().gameRenderer.getMainCamera().position()));
        // Owners that are not item stacks hold ItemStack.EMPTY, whose count reads 0.
        simple("item_count", ctx -> ctx.stack().getCount());
    }

    private ArmatureQueries() {}

    public static synchronized void register(String name, ToDoubleFunction<ArmatureContext> query) {
        // Adapts an argument-free function; any call arguments are dropped.
        register(name, (context, args) -> query.applyAsDouble(context));
    }

    public static synchronized void register(String name, Query query) {
        String normal = MolangVars.normalize(name);
        if (!normal.startsWith("query.")) {
            // Replaces any other prefix up to the first dot; a normalized "q.speed" becomes
            // "query.speed", and "speed" with no dot also becomes "query.speed" because indexOf
            // returns -1.
            normal = "query." + normal.substring(normal.indexOf('.') + 1);
        }
        // put overwrites, so registering a built-in name replaces the built-in.
        QUERIES.put(normal, query);
    }

    public static synchronized @Nullable Query get(String name) {
        // No "query." prefix is added here, so the name must normalize to the full key or the
        // lookup returns null.
        return QUERIES.get(MolangVars.normalize(name));
    }

    private static void simple(String name, ToDoubleFunction<ArmatureContext> query) {
        // Skips normalization and locking; it is only called from the static initializer, which
        // the JVM runs once before other threads can use the class.
        QUERIES.put("query." + name, (context, args) -> query.applyAsDouble(context));
    }

    private static void flag(String name, Predicate<ArmatureContext> query) {
        QUERIES.put("query." + name, (context, args) -> query.test(context) ? 1 : 0);
    }
}
