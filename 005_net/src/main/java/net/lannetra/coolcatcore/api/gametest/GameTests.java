package net.lannetra.coolcatcore.api.gametest;

import java.util.List;
import java.util.function.Consumer;

import net.lannetra.coolcatcore.internal.gametest.GameTestRegistry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;

/**
 * Runtime registration of game tests, an alternative to the {@link GameTest} annotation.
 *
 * <pre>{@code
 * GameTests.register(rl("bonfire_lights"),
 *     GameTestOptions.DEFAULT.withMaxTicks(40),
 *     helper -> {
 *         helper.succeed();
 *     });
 * }</pre>
 */
public final class GameTests {
    /**
     * Static entry points only.
     */
    private GameTests() {}

    /** Registers a test with {@link GameTestOptions#DEFAULT}. */
    public static void register(ResourceLocation id, Consumer<GameTestHelper> test) {
        // Uses the platform structure, 100 ticks and a single required attempt.
        register(id, GameTestOptions.DEFAULT, test);
    }

    /** Registers a test with explicit options. */
    public static void register(ResourceLocation id, GameTestOptions options, Consumer<GameTestHelper> test) {
        // Options were validated when they were built, so no invalid combination reaches the
        // registry.
        GameTestRegistry.add(id, options, test);
    }

    /**
     * Registers the tests declared in {@code holder} under {@code modId}.
     */
    public static List<ResourceLocation> register(String modId, Class<?> holder) {
        return GameTestRegistry.addClass(modId, holder);
    }

    /** Whether game tests are enabled. */
    public static boolean isEnabled() {
        return GameTestRegistry.isEnabled();
    }

    /** Ids of every registered test. */
    public static List<ResourceLocation> all() {
        return GameTestRegistry.ids();
    }
}
