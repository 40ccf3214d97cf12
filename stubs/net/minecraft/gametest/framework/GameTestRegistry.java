// Stand-in for the game's GameTestRegistry (net.minecraft.gametest.framework): every registered game test.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class GameTestRegistry {
    private static final Collection<TestFunction> TEST_FUNCTIONS = new ArrayList<>();
    private static final Set<String> TEST_CLASS_NAMES = new LinkedHashSet<>();

    public static Collection<TestFunction> getAllTestFunctions() {
        return TEST_FUNCTIONS;
    }

    public static Set<String> getAllTestClassNames() {
        return TEST_CLASS_NAMES;
    }

    public static Optional<TestFunction> findTestFunction(String testName) {
        Optional<TestFunction> found = TEST_FUNCTIONS.stream().filter(test -> test.testName().equalsIgnoreCase(testName)).findFirst();
        // The program's registry mixin hooks in at the return: tests only run when started by hand are found too.
        if (found.isEmpty()) {
            found = net.lannetra.coolcatcore.internal.gametest.GameTestRegistry.findManualOnly(testName);
        }
        return found;
    }
}
