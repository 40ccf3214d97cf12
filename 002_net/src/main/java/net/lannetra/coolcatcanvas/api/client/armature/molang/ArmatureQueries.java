/*
 * Maps normalized names to functions that turn an ArmatureContext into a double, for use as query
 * values in animation expressions. The static block fills a sorted map with the built-ins: simple
 * wraps numeric readers and flag wraps predicates as 1.0 or 0.0. Callers add or override entries
 * through register, which forces the query. prefix, and read them through get. Both public methods
 * lock on the class, and class initialization finishes the built-ins before either can run.
 */
package net.lannetra.coolcatcanvas.api.client.armature.molang;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.internal.client.armature.molang.MolangVars;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Built-in {@code query.*} values read from the animated context, so a spec might write
 * {@code query.head_y_rotation}, {@code query.anim_time} or {@code query.is_moving}.
 */
public final class ArmatureQueries {
    /**
     * Keys always carry the full "query." prefix; the TreeMap itself is not thread-safe, so access
     * after class init goes only through the synchronized methods.
     */
    private static final Map<String, Query> QUERIES = new TreeMap<>();

    static {
        // ── time ────────────────────────────────────────────────────────────────────────────
        simple("anim_time", ArmatureContext::animTime);
        simple("anim_length", ArmatureContext::animLength);
        simple("life_time", ArmatureContext::lifeTime);
        simple("delta_time", ArmatureContext::deltaTime);
        simple("time_stamp", c -> {
            Level level = c.level();
            // Without a level this reads 0 instead of failing.
            return level == null ? 0 : level.getGameTime();
        });

        // ── motion ─────────────────────────────────────────────────────────────────────────
        simple("ground_speed", ArmatureContext::groundSpeed);
        simple("vertical_speed", ArmatureContext::verticalSpeed);
        // modified_move_speed and limb_swing_amount are aliases for the same reader, as are
        // modified_distance_moved and limb_swing below.
        simple("modified_move_speed", ArmatureContext::limbSwingAmount);
        simple("limb_swing_amount", ArmatureContext::limbSwingAmount);
        simple("modified_distance_moved", ArmatureContext::limbSwing);
        simple("limb_swing", ArmatureContext::limbSwing);
        simple("head_x_rotation", ArmatureContext::headPitch);
        simple("head_y_rotation", ArmatureContext::headYaw);
        simple("body_y_rotation", ArmatureContext::bodyYaw);
        // Yaw change per tick, scaled by 20 ticks to a per-second rate.
        simple("yaw_speed", c -> c.entity() instanceof LivingEntity living
                                ? (living.yBodyRot - living.yBodyRotO) * 20
                                : (c.entity() == null ? 0 : (c.entity().getYRot() - c.entity().yRotO) * 20));
        // Flags give 1.0 when true and 0.0 when false, so expressions can multiply by them.
        flag("is_on_ground", ArmatureContext::onGround);
        flag("is_in_water", ArmatureContext::inWater);
        flag("is_in_water_or_rain", c -> c.entity() != null && c.entity().isInWaterOrRain());
        flag("is_on_fire", c -> c.entity() != null && c.entity().isOnFire());
        flag("is_sneaking", c -> c.entity() != null && c.entity().isShiftKeyDown());
        flag("is_sprinting", c -> c.entity() != null && c.entity().isSprinting());
        flag("is_swimming", c -> c.entity() != null && c.entity().isSwimming());
        flag("is_riding", c -> c.entity() != null && c.entity().isPassenger());
        flag("is_baby", c -> c.living() != null && c.living().isBaby());
        flag("is_moving", ArmatureContext::moving);
        // A context with no entity counts as alive (1.0), unlike the other entity flags, which
        // fall back to 0.0.
        flag("is_alive", c -> c.entity() == null || c.entity().isAlive());

        // ── state ──────────────────────────────────────────────────────────────────────────
        simple("health", ArmatureContext::health);
        simple("max_health", ArmatureContext::maxHealth);
        // Non-living contexts report 0 for both hurt and death timers.
        simple("hurt_time", c -> c.living() == null ? 0 : c.living().hurtTime);
        simple("death_time", c -> c.living() == null ? 0 : c.living().deathTime);
        // Defaults to 1, so multiplying by query.scale leaves non-living sizes unchanged.
        simple("scale", c -> c.living() == null ? 1 : c.living().getScale());

        // ── world ──────────────────────────────────────────────────────────────────────────
        simple("time_of_day", c -> {
            Level level = c.level();
            // Fraction through a 24000-tick day, for example dayTime 30000 gives 6000 / 24000.0 =
            // 0.25.
            return level == null ? 0 : (level.getDayTime() % 24000) / 24000.0;
        });
        simple("moon_phase", c -> {
            Level level = c.level();
            // Whole days from long division, cycled through 8 phases, for example dayTime 50000
            // gives 2 % 8 = 2.
            return level == null ? 0 : (level.getDayTime() / 24000) % 8;
        });
        simple("distance_from_camera", c -> {
            var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            // Straight-line distance from the context's position to the client's main camera, read
            // each time the query is evaluated.
            return c.position().distanceTo(camera.getPosition());
        });

        // ── item ────────────────────────────────────────────────────────────────────────────
        simple("item_count", c -> c.stack().getCount());
    }

    private ArmatureQueries() {}

    /** Register or override a {@code query.*} (the name may omit its prefix). */
    public static synchronized void register(String name, ToDoubleFunction<ArmatureContext> query) {
        // Adapts a one-argument reader into a Query that ignores any arguments.
        register(name, (c, args) -> query.applyAsDouble(c));
    }

    public static synchronized void register(String name, Query query) {
        String normal = MolangVars.normalize(name);
        if (!normal.startsWith("query.")) {
            // Replace any other namespace prefix (up to the first dot) with "query."
            normal = "query." + normal.substring(normal.indexOf('.') + 1);
        }
        // put replaces an existing entry, which is how built-ins get overridden.
        QUERIES.put(normal, query);
    }

    public static synchronized @Nullable Query get(String name) {
        // The name is normalized as in register but not re-prefixed here.
        return QUERIES.get(MolangVars.normalize(name));
    }

    private static void simple(String name, ToDoubleFunction<ArmatureContext> query) {
        // Used only from the static block, so it skips normalization and locking.
        QUERIES.put("query." + name, (c, a) -> query.applyAsDouble(c));
    }

    private static void flag(String name, Predicate<ArmatureContext> query) {
        QUERIES.put("query." + name, (c, a) -> query.test(c) ? 1.0 : 0.0);
    }

    /** A query evaluated against the context; {@code args} carries any numeric arguments. */
    @FunctionalInterface
    public interface Query {
        /**
         * The built-in queries and those from the one-argument register ignore args.
         */
        double get(ArmatureContext context, double[] args);
    }
}
