package net.lannetra.coolcatcanvas.api.client.armature.molang;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.internal.client.armature.molang.MolangParser;

/**
 * A parsed molang expression, ready to evaluate against an {@link ArmatureContext}. Expressions
 * that are pure constants collapse to a cached value and skip the context entirely.
 */
public final class MolangExpr {

    /** A node of the evaluated expression tree. */
    @FunctionalInterface
    public interface Node {
        double eval(ArmatureContext context);
    }

    /** A shared, state-free constant {@code 0}. */
    public static final MolangExpr ZERO = constant(0);
    /** A shared, state-free constant {@code 1}. */
    public static final MolangExpr ONE = constant(1);

    private final Node node;
    private final String source;
    private final boolean constant;
    private final double value;

    private MolangExpr(Node node, String source, boolean constant, double value) {
        this.node = node;
        this.source = source;
        this.constant = constant;
        this.value = value;
    }

    public static MolangExpr constant(double value) {
        // The source text is Double.toString, so constant(2) reports "2.0".
        return new MolangExpr(context -> value, Double.toString(value), true, value);
    }

    /** Parses molang {@code source}. Plain numbers parse without building a node tree. */
    public static MolangExpr parse(String source) {
        String trimmed = source.trim();
        // Blank or whitespace-only source yields the shared ZERO.
        if (trimmed.isEmpty()) return ZERO;
        // Bare numbers skip the parser.
        try {
            // Whatever Double.parseDouble accepts, such as "1e3", "NaN" or "2d", becomes a
            // constant. Its source is then the Double.toString form, not the input text.
            double number = Double.parseDouble(trimmed);
            return constant(number);
        } catch (NumberFormatException ignored) {
            Node node = MolangParser.parse(trimmed);
            // A parser result that is a single Constant node is also cached, so it never reaches
            // the context.
            if (node instanceof MolangParser.Constant c) {
                return new MolangExpr(node, trimmed, true, c.value());
            }
            return new MolangExpr(node, trimmed, false, 0);
        }
    }

    /** Wraps an already-built node with its source text. */
    public static MolangExpr of(Node node, String source) {
        // Never marked constant, even when the node ignores the context, so eval always calls the
        // node.
        return new MolangExpr(node, source, false, 0);
    }

    public double eval(ArmatureContext context) {
        return constant ? value : node.eval(context);
    }

    public float evalFloat(ArmatureContext context) {
        return (float) eval(context);
    }

    public boolean isConstant() {
        return constant;
    }

    public double constantValue() {
        // Returns 0 for non-constant expressions; check isConstant first.
        return value;
    }

    public String source() {
        return source;
    }

    @Override
    public String toString() {
        return source;
    }
}
