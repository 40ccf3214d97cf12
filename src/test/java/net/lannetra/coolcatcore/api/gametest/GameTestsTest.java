/*
 * Registers game tests through GameTests, either by id with GameTestOptions or by scanning a class
 * for @GameTest methods. It runs them on the host server with the /test run command and asserts
 * the messages each run sends back. Options that cannot work are refused as they are built.
 */
package net.lannetra.coolcatcore.api.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.lannetra.example.ExampleHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Game tests registered by id or by class, run with the game's {@code /test run}. */
class GameTestsTest {
    /**
     * JUnit's default lifecycle makes a new instance for each test method, so each test starts the
     * host afresh.
     */
    private final ExampleHost host = ExampleHost.start(null);

    /**
     * A fresh command source gathers only this run's messages; the server then ticks long enough
     * for the test to finish or time out.
     */
    private List<String> run(String name, int ticks) {
        var source = new CommandSourceStack();
        host.server.getCommands().performPrefixedCommand(source, "/test run " + name);
        host.tick(ticks);
        return source.messages.stream().map(message -> message.getString()).toList();
    }

    @Test
    void registeredTestsRunAndReportTheirOutcome() {
        GameTests.register(CoolCatCore.rl("gametests/lights_up"), GameTestOptions.DEFAULT.withMaxTicks(5), GameTestHelper::succeed);
        GameTests.register(CoolCatCore.rl("gametests/never_ends"), GameTestOptions.DEFAULT.withMaxTicks(3), helper -> {
        });
        GameTests.register(CoolCatCore.rl("gametests/by_hand"), GameTestOptions.DEFAULT.asManualOnly(), GameTestHelper::succeed);

        assertTrue(GameTests.isEnabled());
        // The id coolcatcore:gametests/lights_up is run by the name
        // coolcatcore.gametests.lights_up: the namespace separator and the path slash both become
        // dots.
        assertEquals(List.of("coolcatcore.gametests.lights_up passed"), run("coolcatcore.gametests.lights_up", 1));
        // never_ends neither succeeds nor fails, so once its 3-tick limit passes it is reported as
        // failed with the timeout message.
        assertEquals(List.of("coolcatcore.gametests.never_ends failed: Didn't succeed or fail within 3 ticks"),
                run("coolcatcore.gametests.never_ends", 3));
        // A manual-only test still runs when named directly in /test run.
        assertEquals(List.of("coolcatcore.gametests.by_hand passed"), run("coolcatcore.gametests.by_hand", 1));
        // Registering an id a second time throws, even with different options.
        assertThrows(IllegalArgumentException.class,
                () -> GameTests.register(CoolCatCore.rl("gametests/lights_up"), GameTestHelper::succeed));
    }

    @Test
    void annotatedMethodsAreTestsWithPositionsFromTheStructureCorner() {
        // Each @GameTest method becomes a test whose path joins the lowercase class name and the
        // method name, here corners/turned and corners/straight.
        List<?> ids = GameTests.register(CoolCatCore.MOD_ID, Corners.class);
        assertEquals(Set.of(CoolCatCore.rl("corners/turned"), CoolCatCore.rl("corners/straight")), Set.copyOf(ids));
        assertTrue(GameTests.all().containsAll(ids));
        assertEquals(List.of("coolcatcore.corners.turned passed"), run("coolcatcore.corners.turned", 1));
        assertEquals(List.of("coolcatcore.corners.straight passed"), run("coolcatcore.corners.straight", 1));
        // Broken's only @GameTest method returns int, which makes registering that class throw.
        assertThrows(IllegalArgumentException.class, () -> GameTests.register(CoolCatCore.MOD_ID, Broken.class));
    }

    @Test
    void optionsRefuseImpossibleSettings() {
        // Each builder call below must throw IllegalArgumentException: a tick limit of 0, the
        // attempt pair 2 and 3, padding of 129 and a blank batch name.
        assertThrows(IllegalArgumentException.class, () -> GameTestOptions.DEFAULT.withMaxTicks(0));
        assertThrows(IllegalArgumentException.class, () -> GameTestOptions.DEFAULT.withAttempts(2, 3));
        assertThrows(IllegalArgumentException.class, () -> GameTestOptions.DEFAULT.withPadding(129));
        assertThrows(IllegalArgumentException.class, () -> GameTestOptions.DEFAULT.withBatch(" "));
    }

    /** The test's structure block stands at y 100; its structure, and so the corner, starts one block above. */
    static final class Corners {
        @GameTest(rotation = 5)
        static void turned(GameTestHelper helper) {
            BlockPos corner = helper.absolutePos(BlockPos.ZERO);
            BlockPos east = helper.absolutePos(new BlockPos(1, 0, 0));
            // With this rotation, one step along relative x must land one block along absolute z
            // from the corner, while relative y stays absolute y. relativePos and relativeVec must
            // invert absolutePos and absoluteVec.
            if (corner.getY() != 101 || !corner.above().equals(helper.absolutePos(new BlockPos(0, 1, 0)))
                    || !east.equals(corner.offset(0, 0, 1))
                    || !helper.relativePos(east).equals(new BlockPos(1, 0, 0))
                    || !helper.relativeVec(helper.absoluteVec(new Vec3(1, 0, 0))).equals(new Vec3(1, 0, 0))) {
                helper.fail("positions not turned about the corner: " + corner + " " + east);
            }
            helper.succeed();
        }

        @GameTest
        static void straight(GameTestHelper helper) {
            // Without rotation, absolutePos followed by relativePos must give back (1, 0, 0).
            BlockPos east = helper.absolutePos(new BlockPos(1, 0, 0));
            if (!helper.relativePos(east).equals(new BlockPos(1, 0, 0))) {
                helper.fail("position not read back from the corner: " + helper.relativePos(east));
            }
            helper.succeed();
        }
    }

    static final class Broken {
        @GameTest
        static int notATest(GameTestHelper helper) {
            return 0;
        }
    }
}
