/*
 * Records game tests declared through the library and turns each enabled one into a vanilla
 * TestFunction. add rejects a repeated id and derives a dotted test name from the id. When tests
 * are enabled and the namespace or batch is allowed, it builds a function whose body passes a
 * CornerGameTestHelper to the caller's consumer. Manual-only tests stay in a private map reachable
 * through findManualOnly, and the others are appended to vanilla's global test and class-name
 * lists. addClass uses reflection to find annotated methods and feeds them to add. The methods
 * that touch these maps are synchronized on the class.
 */
package net.lannetra.coolcatcore.internal.gametest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.lannetra.coolcatcore.api.gametest.GameTest;
import net.lannetra.coolcatcore.api.gametest.GameTestOptions;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.lannetra.coolcatcore.internal.core.CoolCatCore;
import net.lannetra.coolcatcore.internal.mixin.GameTestHelperAccessor;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceLocation;

public final class GameTestRegistry {
    /**
     * Every id passed to add lands here, enabled or not, in registration order, which is the order
     * ids() reports.
     */
    private static final Map<ResourceLocation, GameTestOptions> TESTS = new LinkedHashMap<>();
    /**
     * Keyed by the dotted test name, and never added to vanilla's list, so these tests can only be
     * found by name.
     */
    private static final Map<String, TestFunction> MANUAL_ONLY = new HashMap<>();

    private GameTestRegistry() {
    }

    public static synchronized void add(ResourceLocation id, GameTestOptions options, Consumer<GameTestHelper> function) {
        // Checked before the enablement test, so a repeated id fails even when game tests are off.
        if (TESTS.containsKey(id)) {
            throw new IllegalArgumentException("A game test named " + id + " is already registered");
        }
        // For example, coolcat:items/sword becomes coolcat.items.sword.
        String name = testName(id);
        String batch = options.batch() == null ? id.getNamespace() : options.batch();
        if (isEnabled() && isNamespaceEnabled(id.getNamespace(), batch)) {
            // Distinct ids can map to one name, such as a:b/c and a:b.c, which both give a.b.c.
            // Names are compared ignoring case across vanilla's list and the manual-only map.
            if (find(name).isPresent()) {
                throw new IllegalArgumentException("A game test named " + name + " (for " + id + ") is already registered");
            }
            // The vanilla helper is unwrapped to its GameTestInfo through the accessor interface,
            // and the consumer receives a new CornerGameTestHelper for it, so tests use
            // corner-based coordinates.
            TestFunction test = new TestFunction(
                    batch, name, options.structure().toString(), options.rotation(), options.maxTicks(), options.setupTicks(),
                    options.required(), options.manualOnly(), options.maxAttempts(), options.requiredSuccesses(), options.skyAccess(),
                    helper -> function.accept(new CornerGameTestHelper(((GameTestHelperAccessor) helper).coolcatlib$testInfo())));
            if (options.manualOnly()) {
                MANUAL_ONLY.put(name, test);
            } else {
                net.minecraft.gametest.framework.GameTestRegistry.getAllTestFunctions().add(test);
                // Each folder level of the path becomes a class name as well. For
                // coolcat:items/tools/sword this adds coolcat, coolcat.items and
                // coolcat.items.tools, while the last segment is left out.
                var classes = net.minecraft.gametest.framework.GameTestRegistry.getAllTestClassNames();
                String prefix = id.getNamespace();
                classes.add(prefix);
                String[] folders = id.getPath().split("/");
                for (int i = 0; i < folders.length - 1; i++) {
                    classes.add(prefix += "." + folders[i]);
                }
            }
        }
        TESTS.put(id, options);
    }

    /**
     * Only methods declared on the class itself are scanned, not inherited ones. One instance is
     * created lazily and shared by all its non-static test methods. Each id is the snake-cased
     * class name, a slash, then the snake-cased annotation name or method name, so
     * ItemTests.swordBreaks under modId coolcat becomes coolcat:item_tests/sword_breaks. The
     * returned order follows getDeclaredMethods, which Java does not specify.
     */
    public static List<ResourceLocation> addClass(String modId, Class<?> holder) {
        List<ResourceLocation> ids = new ArrayList<>();
        Object instance = null;
        for (Method method : holder.getDeclaredMethods()) {
            GameTest test = method.getAnnotation(GameTest.class);
            if (test == null) {
                continue;
            }
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != GameTestHelper.class || method.getReturnType() != void.class) {
                throw new IllegalArgumentException("Game test " + holder.getName() + "." + method.getName() + " must take a GameTestHelper and return nothing");
            }
            // Lets private and package-private test methods be invoked.
            method.setAccessible(true);
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                if (instance == null) {
                    instance = construct(holder);
                }
                target = instance;
            }
            // target is reassigned above, so this effectively final copy is what the lambda can
            // capture.
            Object owner = target;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modId,
                    snake(holder.getSimpleName()) + "/" + snake(test.name().isEmpty() ? method.getName() : test.name()));
            add(id, GameTestOptions.of(test), helper -> invoke(method, owner, helper));
            ids.add(id);
        }
        if (ids.isEmpty()) {
            CoolCatCore.LOGGER.warn("{} has no @GameTest methods", holder.getName());
        }
        return ids;
    }

    /**
     * True if any one check holds. The Fabric property only has to be present, while each of the
     * other properties must be set to true.
     */
    public static boolean isEnabled() {
        return Platform.isDevelopmentEnvironment()
                || Boolean.getBoolean("coolcatlib.gametest")
                || System.getProperty("fabric-api.gametest") != null
                || Boolean.getBoolean("neoforge.gameTestServer")
                || Boolean.getBoolean("neoforge.enableGameTest")
                || Boolean.getBoolean("forge.gameTestServer")
                || Boolean.getBoolean("forge.enableGameTest");
    }

    public static synchronized List<ResourceLocation> ids() {
        return List.copyOf(TESTS.keySet());
    }

    public static synchronized Optional<TestFunction> findManualOnly(String name) {
        return MANUAL_ONLY.values().stream().filter(test -> test.testName().equalsIgnoreCase(name)).findFirst();
    }

    /**
     * Vanilla's registered functions are searched first, then the manual-only map.
     */
    private static Optional<TestFunction> find(String name) {
        Optional<TestFunction> test = net.minecraft.gametest.framework.GameTestRegistry.getAllTestFunctions().stream()
                .filter(function -> function.testName().equalsIgnoreCase(name))
                .findFirst();
        return test.isPresent() ? test : findManualOnly(name);
    }

    private static String testName(ResourceLocation id) {
        return id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /**
     * Only Forge and NeoForge have a namespace filter property. On other platforms, or when the
     * property is unset, every namespace is allowed. The value is a comma-separated list with
     * entries trimmed and blanks dropped, so a value of only commas and spaces also allows
     * everything. A test passes if either its namespace or its batch is listed.
     */
    private static boolean isNamespaceEnabled(String namespace, String batch) {
        String property = Platform.isNeoForge()
                ? "neoforge.enabledGameTestNamespaces"
                : Platform.isForge() ? "forge.enabledGameTestNamespaces" : null;
        String enabled = property == null ? null : System.getProperty(property);
        if (enabled == null) {
            return true;
        }
        Set<String> namespaces = Arrays.stream(enabled.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
        return namespaces.isEmpty() || namespaces.contains(namespace) || namespaces.contains(batch);
    }

    /**
     * Requires a no-argument constructor of any visibility, and any reflective failure becomes an
     * IllegalArgumentException naming the class.
     */
    private static Object construct(Class<?> holder) {
        try {
            Constructor<?> constructor = holder.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(holder.getName() + " has instance @GameTest methods but no no-argument constructor", e);
        }
    }

    /**
     * InvocationTargetException is unwrapped so that runtime exceptions and errors thrown by the
     * test reach the game test framework as themselves. Checked exceptions are wrapped in a
     * RuntimeException.
     */
    private static void invoke(Method method, Object target, GameTestHelper helper) {
        try {
            method.invoke(target, helper);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first pattern splits lowercase or digit followed by uppercase, and the second splits an
     * acronym from a following word. HTTPServer becomes HTTP_Server and then http_server, and
     * ItemTests becomes item_tests. Any run of characters other than lowercase letters, digits,
     * dots, underscores or hyphens becomes a single underscore.
     */
    private static String snake(String name) {
        return name
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "_");
    }
}
