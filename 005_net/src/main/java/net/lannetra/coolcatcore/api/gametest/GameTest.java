package net.lannetra.coolcatcore.api.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a game test.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {

    /** Optional name of the test. */
    String name() default "";

    /** Structure id; empty uses the default platform. */
    String structure() default "";

    /** Maximum ticks before the test times out. */
    int maxTicks() default 100;

    /** Ticks to wait before the method body runs. */
    int setupTicks() default 0;

    /** Whether the test is required to pass. */
    boolean required() default true;

    /** Whether the test only runs when started manually. */
    boolean manualOnly() default false;

    /** Total attempts to run. */
    int maxAttempts() default 1;

    /** Successful attempts required to pass when maxAttempts > 1. */
    int requiredSuccesses() default 1;

    /** Allows this test on open sky. */
    boolean skyAccess() default false;

    /** Clockwise quarter turns of the structure, taken modulo 4. */
    int rotation() default 0;

    /** Extra padding in blocks around the structure. */
    int padding() default 0;
}
