/*
 * Keeps one process-wide table from query names to functions that turn an ArmatureContext, plus
 * optional call arguments, into a double. The static block fills it with built-in readings. Flags
 * become 1.0 or 0.0. Readings that lack a level, entity or living entity fall back to fixed
 * defaults. register and get are both synchronized on the class, and both pass names through
 * MolangVars.normalize.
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
 * Queries usable inside Molang - the data half of the expression language,
 * fed from whatever the animation is attached to: movement speed, limb swing,
 * anim time, hurt/death time, scale and similar signals.
 *
 * <p>A new query is one registration, and every expression can read it.
 */
public final class ArmatureQueries {
    /**
     * Sorted by key. put replaces an existing entry, so registering an equal key later overrides a
     * built-in.
     */
    private static final Map<String, Query> QUERIES = new TreeMap<>();

    static {
        // Time
        simple("anim_time", ArmatureContext::animTime);
        simple("anim_length", ArmatureContext::animLength);
        simple("life_time", ArmatureContext::lifeTime);
        simple("delta_time", ArmatureContext::deltaTime);
        simple("time_stamp", ctx -> {
            Level level = ctx.level();
            return level == null ? 0 : level.m_46467_();
        });

        // Movement
        simple("ground_speed", ArmatureContext::groundSpeed);
        simple("vertical_speed", ArmatureContext::verticalSpeed);
        // Alias that reads the same context value as limb_swing_amount, just as
        // modified_distance_moved reads limb_swing.
        simple("modified_move_speed", ArmatureContext::limbSwingAmount);
        simple("limb_swing_amount", ArmatureContext::limbSwingAmount);
        simple("modified_distance_moved", ArmatureContext::limbSwing);
        simple("limb_swing", ArmatureContext::limbSwing);
        simple("head_x_rotation", ArmatureContext::headPitch);
        simple("head_y_rotation", ArmatureContext::headYaw);
        simple("body_y_rotation", ArmatureContext::bodyYaw);
        simple("yaw_speed", ctx -> {
            Entity entity = ctx.entity();
            // Living entities take the difference of two rotation fields, and other entities take
            // their current rotation minus a stored field. Either difference is multiplied by 20,
            // and a missing entity gives 0.
            if (entity instanceof LivingEntity living) return (living.f_20883_ - living.f_20884_) * 20.0;
            return entity == null ? 0 : (entity.m_146908_() - entity.f_19859_) * 20.0;
        });

        // State flags
        flag("is_on_ground", ArmatureContext::onGround);
        flag("is_in_water", ArmatureContext::inWater);
        // Each of these flags reads 0 when the context has no entity or living entity.
        flag("is_in_water_or_rain", ctx -> ctx.entity() != null && ctx.entity().m_20070_());
        flag("is_on_fire", ctx -> ctx.entity() != null && ctx.entity().m_6060_());
        flag("is_sneaking", ctx -> ctx.entity() != null && ctx.entity().m_6144_());
        flag("is_sprinting", ctx -> ctx.entity() != null && ctx.entity().m_20142_());
        flag("is_swimming", ctx -> ctx.entity() != null && ctx.entity().m_6069_());
        flag("is_riding", ctx -> ctx.entity() != null && ctx.entity().m_20159_());
        flag("is_baby", ctx -> ctx.living() != null && ctx.living().m_6162_());
        flag("is_moving", ArmatureContext::moving);
        // Unlike the other flags, a missing entity reads as alive and gives 1.
        flag("is_alive", ctx -> ctx.entity() == null || ctx.entity().m_6084_());

        // Entity
        simple("health", ArmatureContext::health);
        simple("max_health", ArmatureContext::maxHealth);
        // Without a living entity, hurt_time and death_time read 0 and scale reads 1.
        simple("hurt_time", ctx -> ctx.living() == null ? 0 : ctx.living().f_20916_);
        simple("death_time", ctx -> ctx.living() == null ? 0 : ctx.living().f_20919_);
        simple("scale", ctx -> ctx.living() == null ? 1 : ctx.living().m_6134_());

        // World / camera
        simple("time_of_day", ctx -> {
            Level level = ctx.level();
            // Takes the remainder over 24000 as a fraction, so a reading of 30000 gives 6000 /
            // 24000 = 0.25.
            return level == null ? 0 : (level.m_46468_() % 24000L) / 24000.0;
        });
        simple("moon_phase", ctx -> {
            Level level = ctx.level();
            // Counts whole blocks of 24000, cycling through 8 values: 30000 gives 1 % 8 = 1, and
            // 200000 gives 8 % 8 = 0.
            return level == null ? 0 : (level.m_46468_() / 24000L) % 8L;
        });
        simple("distance_from_camera", ctx ->
                ctx.position().m_82554_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()));
        simple("item_count", ctx -> ctx.stack().m_41613_());
    }

    private ArmatureQueries() {}

    /** Registers a custom query by name. The {@code query.} prefix is optional. */
    public static synchronized void register(String name, ToDoubleFunction<ArmatureContext> query) {
        register(name, (Query) (ctx, args) -> query.applyAsDouble(ctx));
    }

    /** Registers a custom query that reads molang arguments. */
    public static synchronized void register(String name, Query query) {
        // After normalizing, everything up to the first dot becomes the query. prefix. If the
        // normalized name is q.speed or speed, it is stored as query.speed, because indexOf
        // returns -1 when there is no dot and substring(0) keeps the whole key.
        String key = MolangVars.normalize(name);
        if (!key.startsWith("query.")) key = "query." + key.substring(key.indexOf('.') + 1);
        QUERIES.put(key, query);
    }

    public static synchronized @Nullable Query get(String name) {
        // Applies only normalize, not the prefix rewrite done by register, so the name must
        // already normalize to the stored query. key. An unknown name returns null.
        return QUERIES.get(MolangVars.normalize(name));
    }

    private static void simple(String name, ToDoubleFunction<ArmatureContext> query) {
        // Called only from the static block, which runs during class initialization, so it takes
        // no lock.
        QUERIES.put("query." + name, (Query) (ctx, args) -> query.applyAsDouble(ctx));
    }

    private static void flag(String name, Predicate<ArmatureContext> query) {
        QUERIES.put("query." + name, (Query) (ctx, args) -> query.test(ctx) ? 1.0 : 0.0);
    }

    /** A query usable from molang: the context plus any call arguments. */
    @FunctionalInterface
    public interface Query {
        double get(ArmatureContext context, double[] args);
    }
}
