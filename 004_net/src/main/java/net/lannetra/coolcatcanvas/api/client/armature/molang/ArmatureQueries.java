/*
 * Maps query names to functions that compute a double from an ArmatureContext and an argument
 * array. The static initializer fills the table with built-in queries through simple and flag,
 * which write query.-prefixed keys directly. Content adds or replaces queries through register,
 * which normalizes the name with MolangVars and forces it into the query. namespace. get
 * normalizes the lookup name the same way. Public access is synchronized on the class, while the
 * static initializer fills the map during class initialization.
 */
package net.lannetra.coolcatcanvas.api.client.armature.molang;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.internal.client.armature.molang.MolangVars;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves molang {@code query.*} queries against the current {@link ArmatureContext}. Common
 * motion, state and world queries are registered up front; the set is open through
 * {@link #register}, so content adds its own.
 */
public final class ArmatureQueries {

    /** A query body, e.g. {@code query.anim_time}. */
    @FunctionalInterface
    public interface Query {
        double get(ArmatureContext context, double[] args);
    }

    /**
     * TreeMap is not thread-safe, so every public read and write goes through a synchronized
     * static method.
     */
    private static final Map<String, Query> QUERIES = new TreeMap<>();

    private ArmatureQueries() {}

    /** Registers a query that ignores its arguments. */
    public static synchronized void register(String name, ToDoubleFunction<ArmatureContext> query) {
        // The body is wrapped in a Query that discards args and then passes through the other
        // overload, so both overloads share one normalizing and namespace rule.
        register(name, (context, args) -> query.applyAsDouble(context));
    }

    /** Registers a query that takes arguments. */
    public static synchronized void register(String name, Query query) {
        // For a normalized key with no dot, such as anim_time, indexOf returns -1 and the whole
        // key follows query. Only the first dot counts, so foo.bar becomes query.bar and a.b.c
        // becomes query.b.c.
        String key = MolangVars.normalize(name);
        // Names outside the "query." namespace are moved into it, replacing any other prefix.
        if (!key.startsWith("query.")) key = "query." + key.substring(key.indexOf('.') + 1);
        // put replaces any earlier query under the same key, so content can override a built-in.
        QUERIES.put(key, query);
    }

    /** The registered query, or {@code null}. */
    public static synchronized @Nullable Query get(String name) {
        return QUERIES.get(MolangVars.normalize(name));
    }

    /**
     * Only the static initializer uses simple and flag. They skip normalization and the namespace
     * rule and store the name exactly as written after query.
     */
    private static void simple(String name, ToDoubleFunction<ArmatureContext> query) {
        QUERIES.put("query." + name, (Query) (context, args) -> query.applyAsDouble(context));
    }

    private static void flag(String name, Predicate<ArmatureContext> query) {
        // Flags report true as 1 and false as 0.
        QUERIES.put("query." + name, (Query) (context, args) -> query.test(context) ? 1 : 0);
    }

    static {
        // Clip time / timing.
        simple("anim_time", ArmatureContext::animTime);
        simple("anim_length", ArmatureContext::animLength);
        simple("life_time", ArmatureContext::lifeTime);
        simple("delta_time", ArmatureContext::deltaTime);
        simple("time_stamp", c -> {
            @Nullable class_1937 level = c.level();
            // Without a level the query returns 0.
            return level == null ? 0 : (double) level.method_8510();
        });

        // Locomotion.
        simple("ground_speed", ArmatureContext::groundSpeed);
        simple("vertical_speed", ArmatureContext::verticalSpeed);
        // modified_move_speed and limb_swing_amount are aliases for the same value, as are
        // modified_distance_moved and limb_swing.
        simple("modified_move_speed", ArmatureContext::limbSwingAmount);
        simple("limb_swing_amount", ArmatureContext::limbSwingAmount);
        simple("modified_distance_moved", ArmatureContext::limbSwing);
        simple("limb_swing", ArmatureContext::limbSwing);

        // Rotation.
        simple("head_x_rotation", ArmatureContext::headPitch);
        simple("head_y_rotation", ArmatureContext::headYaw);
        simple("body_y_rotation", ArmatureContext::bodyYaw);
        simple("yaw_speed", c -> {
            @Nullable class_1297 e = c.entity();
            // For a living entity this is the difference of two fields times 20. Other entities
            // use a method and a field instead, and a null entity gives 0.
            if (e instanceof class_1309 living) return (living.field_6283 - living.field_6220) * 20.0;
            return e == null ? 0 : (e.method_36454() - e.field_5982) * 20.0;
        });

        // State flags.
        flag("is_on_ground", ArmatureContext::onGround);
        flag("is_in_water", ArmatureContext::inWater);
        flag("is_in_water_or_rain", c -> c.entity() != null && c.entity().method_5721());
        flag("is_on_fire", c -> c.entity() != null && c.entity().method_5809());
        flag("is_sneaking", c -> c.entity() != null && c.entity().method_5715());
        flag("is_sprinting", c -> c.entity() != null && c.entity().method_5624());
        flag("is_swimming", c -> c.entity() != null && c.entity().method_5681());
        flag("is_riding", c -> c.entity() != null && c.entity().method_5765());
        flag("is_baby", c -> c.living() != null && c.living().method_6109());
        flag("is_moving", ArmatureContext::moving);
        // Unlike the other entity flags, is_alive reports 1 when there is no entity.
        flag("is_alive", c -> c.entity() == null || c.entity().method_5805());

        // Health / state.
        simple("health", ArmatureContext::health);
        simple("max_health", ArmatureContext::maxHealth);
        simple("hurt_time", c -> c.living() == null ? 0 : (double) c.living().field_6235);
        simple("death_time", c -> c.living() == null ? 0 : (double) c.living().field_6213);
        // scale falls back to 1 rather than 0 when no living entity is present.
        simple("scale", c -> c.living() == null ? 1 : c.living().method_55693());

        // World.
        simple("time_of_day", c -> {
            @Nullable class_1937 level = c.level();
            // For a non-negative count, 30000 gives 30000 % 24000 = 6000 and 6000 / 24000.0 =
            // 0.25, so results fall in [0, 1).
            return level == null ? 0 : (level.method_8532() % 24000) / 24000.0;
        });
        simple("moon_phase", c -> {
            @Nullable class_1937 level = c.level();
            // Integer division counts whole days, then % 8 wraps them. For example, 50000 / 24000
            // = 2 and 2 % 8 = 2, giving phases 0 to 7 for non-negative counts.
            return level == null ? 0 : (double) ((level.method_8532() / 24000) % 8);
        });

        // Environment.
        simple("distance_from_camera", c -> c.position().method_1022(
                class_310.method_1551().field_1773.method_19418().method_19326()));
        simple("item_count", c -> c.stack().method_7947());
    }

}
