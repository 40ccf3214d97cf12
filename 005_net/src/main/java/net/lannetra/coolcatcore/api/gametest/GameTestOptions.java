package net.lannetra.coolcatcore.api.gametest;

import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * Per-test settings: structure, timeout, attempts, batching, and rotation.
 *
 * <p>
 * A record with a programmatic {@code with} style interface, so each option can be set in one chain,
 * for example: {@code GameTestOptions.DEFAULT.withMaxTicks(20).withAttempts(5, 2)}.
 * </p>
 *
 * @param structure         the structure id
 * @param maxTicks          maximum ticks before the test times out
 * @param setupTicks        ticks to wait before running the test body
 * @param required          whether the test is required to pass
 * @param rotation          rotation of the structure
 * @param manualOnly        whether the test only runs when started manually
 * @param maxAttempts       total attempts (retries = maxAttempts - 1)
 * @param requiredSuccesses successful attempts needed when {@code maxAttempts} > 1
 * @param skyAccess         allows open sky
 * @param padding           extra padding in blocks around the structure, 0 to 128
 * @param batch             batch name, or {@code null} for none
 */
public record GameTestOptions(
        ResourceLocation structure,
        int maxTicks,
        int setupTicks,
        boolean required,
        Rotation rotation,
        boolean manualOnly,
        int maxAttempts,
        int requiredSuccesses,
        boolean skyAccess,
        int padding,
        @Nullable String batch
) {
    public static final ResourceLocation PLATFORM = CoolCatCore.rl("gametest/platform");

    /**
     * Same values as the GameTest annotation defaults, so of() on an annotation with nothing set
     * equals DEFAULT.
     */
    public static final GameTestOptions DEFAULT = new GameTestOptions(
            PLATFORM, 100, 0, true, Rotation.NONE,
            false, 1, 1, false, 0, null);

    /**
     * Every with-method builds through this constructor, so a chain fails at the first step that
     * breaks a rule. For example, DEFAULT.withAttempts(1, 2) throws.
     */
    public GameTestOptions(ResourceLocation structure, int maxTicks, int setupTicks,
                           boolean required, Rotation rotation, boolean manualOnly,
                           int maxAttempts, int requiredSuccesses, boolean skyAccess,
                           int padding, @Nullable String batch) {
        if (maxTicks < 1) throw new IllegalArgumentException("maxTicks must be positive: " + maxTicks);
        if (setupTicks < 0) throw new IllegalArgumentException("setupTicks can't be negative: " + setupTicks);
        // Example: 5 attempts with 2 required passes the check, and 6 of 5 throws. With a single
        // attempt, requiredSuccesses must be exactly 1.
        if (maxAttempts < 1 || requiredSuccesses < 1 || requiredSuccesses > maxAttempts) {
            throw new IllegalArgumentException("Needs 1 \u2264 requiredSuccesses \u2264 maxAttempts, got "
                    + requiredSuccesses + " of " + maxAttempts);
        }
        // Both bounds are inclusive, so 0 and 128 are accepted.
        if (padding < 0 || padding > 128) throw new IllegalArgumentException("padding must be 0 to 128: " + padding);
        // Null means no batch. A blank name such as "  " is rejected rather than treated as none.
        if (batch != null && batch.isBlank()) throw new IllegalArgumentException("batch can't be blank");
        this.structure = structure;
        this.maxTicks = maxTicks;
        this.setupTicks = setupTicks;
        this.required = required;
        this.rotation = rotation;
        this.manualOnly = manualOnly;
        this.maxAttempts = maxAttempts;
        this.requiredSuccesses = requiredSuccesses;
        this.skyAccess = skyAccess;
        this.padding = padding;
        this.batch = batch;
    }

    public GameTestOptions withStructure(ResourceLocation structure) {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, manualOnly,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    public GameTestOptions withMaxTicks(int maxTicks) {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, manualOnly,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    public GameTestOptions withSetupTicks(int setupTicks) {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, manualOnly,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    /** Marks the test as not required to pass. */
    public GameTestOptions optional() {
        return new GameTestOptions(structure, maxTicks, setupTicks, false, rotation, manualOnly,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    public GameTestOptions withRotation(Rotation rotation) {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, manualOnly,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    /** Marks the test as only run when started manually. */
    public GameTestOptions asManualOnly() {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, true,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    /** Runs up to {@code maxAttempts} and passes when {@code requiredSuccesses} attempts succeed. */
    public GameTestOptions withAttempts(int maxAttempts, int requiredSuccesses) {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, manualOnly,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    public GameTestOptions withSkyAccess() {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, manualOnly,
                maxAttempts, requiredSuccesses, true, padding, batch);
    }

    public GameTestOptions withPadding(int padding) {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, manualOnly,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    /**
     * Passing null clears the batch. A blank string throws.
     */
    public GameTestOptions withBatch(String batch) {
        return new GameTestOptions(structure, maxTicks, setupTicks, required, rotation, manualOnly,
                maxAttempts, requiredSuccesses, skyAccess, padding, batch);
    }

    /** Builds the options for a {@link GameTest}, with an empty {@code structure} meaning the default platform. */
    public static GameTestOptions of(GameTest test) {
        return new GameTestOptions(
                test.structure().isEmpty() ? PLATFORM : ResourceLocation.parse(test.structure()),
                test.maxTicks(), test.setupTicks(), test.required(),
                Rotation.values()[Math.floorMod(test.rotation(), 4)],
                test.manualOnly(), test.maxAttempts(), test.requiredSuccesses(),
                test.skyAccess(), test.padding(), null);
    }

    /**
     * Declared explicitly to carry the nullable marker onto the accessor.
     */
    @Nullable
    public String batch() { return batch; }
}
