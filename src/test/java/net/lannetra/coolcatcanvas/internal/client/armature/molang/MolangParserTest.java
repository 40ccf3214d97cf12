/*
 * Exercises the Molang parser and evaluator against one ArmatureContext per test instance. It
 * covers operator precedence, math functions that work in degrees, division by zero, constant
 * folding, variable and temp slots, case-insensitive names, registered queries, and scripts that
 * fail while parsing. Evaluations within a test share the context, so a variable one script sets
 * can be read by the next.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.molang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.api.client.armature.molang.ArmatureQueries;
import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;

import org.junit.jupiter.api.Test;

class MolangParserTest {
    private final ArmatureContext context = new ArmatureContext(new Object());

    /**
     * Parses and evaluates in one step, against this test's context.
     */
    private double eval(String source) {
        return MolangExpr.parse(source).eval(context);
    }

    @Test
    void operatorsKeepPrecedenceAndMathWorksInDegrees() {
        assertEquals(7, eval("1 + 2 * 3"));
        assertEquals(9, eval("(1 + 2) * 3"));
        assertEquals(6, eval("-2 * -3"));
        assertEquals(1, eval("3 > 2 && 1 == 1"));
        assertEquals(7, eval("0 ? 5 : 7"));
        assertEquals(1, eval("!0"));
        // Division by zero evaluates to 0, not infinity.
        assertEquals(0, eval("4 / 0"));
        // sin(90) is 1, so the angle is taken in degrees.
        assertEquals(1, eval("math.sin(90)"), 1e-9);
        assertEquals(2, eval("math.clamp(5, 0, 2)"));
        assertEquals(2.5, eval("math.lerp(0, 10, 0.25)"));
        // lerprotate takes the short way from 350 to 10 across the wrap, so the midpoint is 360
        // rather than 180.
        assertEquals(360, eval("math.lerprotate(350, 10, 0.5)"), 1e-9);
        // Calls with constant arguments fold into a constant, but random never does.
        assertTrue(MolangExpr.parse("math.pow(2, 3) + 1").isConstant());
        assertEquals(9, MolangExpr.parse("math.pow(2, 3) + 1").constantValue());
        assertFalse(MolangExpr.parse("math.random(0, 1)").isConstant());
    }

    @Test
    void variablesAndTempsShareTheContextsSlots() {
        // Statements are split by ";" and return gives the result; v.speed stays set in the
        // context afterwards.
        assertEquals(7, eval("v.speed = 3; t.double = v.speed * 2; return t.double + 1"));
        assertEquals(3, context.variable("speed"));
        // With no return, this two-statement script evaluates to 0.
        assertEquals(0, eval("variable.speed = 5; variable.speed"));
        context.setVariable("tilt", 4);
        // Names are matched without regard to case, so V.TILT reads the tilt that setVariable
        // stored.
        assertEquals(8, eval("V.TILT * 2"));
        // A variable never set reads as 0.
        assertEquals(0, eval("variable.never_set"));
    }

    @Test
    void queriesAreLookedUpByNormalizedName() {
        // The handler returns -1 when called with no arguments and twice the first argument
        // otherwise.
        ArmatureQueries.register("test_twice", (ctx, args) -> args.length == 0 ? -1 : args[0] * 2);
        assertEquals(42, eval("q.test_twice(21)"));
        // Written in upper case and without parentheses, the query is still found and called with
        // no arguments.
        assertEquals(-1, eval("query.TEST_TWICE"));
        // An unknown query evaluates to 0, whereas an unknown math function fails to parse.
        assertEquals(0, eval("query.no_such_query"));
    }

    @Test
    void malformedScriptsThrowWhileParsing() {
        assertThrows(IllegalArgumentException.class, () -> MolangExpr.parse("1 +"));
        assertThrows(IllegalArgumentException.class, () -> MolangExpr.parse("1 $ 2"));
        assertThrows(IllegalArgumentException.class, () -> MolangExpr.parse("(1 + 2"));
        assertThrows(IllegalArgumentException.class, () -> MolangExpr.parse("1 2"));
        assertThrows(IllegalArgumentException.class, () -> MolangExpr.parse("math.nope(1)"));
        // Assigning to a query is refused while parsing.
        assertThrows(IllegalArgumentException.class, () -> MolangExpr.parse("query.anim_time = 1"));
    }
}
