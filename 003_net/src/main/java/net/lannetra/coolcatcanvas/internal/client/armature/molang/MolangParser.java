/*
 * Compiles a Molang script string into a tree of MolangExpr.Node lambdas that are evaluated later
 * against an ArmatureContext. The constructor tokenizes the whole source into a list ending in an
 * END token, and the grammar methods walk that list through the shared cursor at, each precedence
 * level calling the next tighter one and wrapping what it gets back in closures. When every
 * operand of an operator or of a pure math function is a Constant, the node is evaluated at parse
 * time with a null context and replaced by a Constant. Variable and temp names are resolved to
 * MolangVars slots while parsing, so evaluation reads and writes context slots rather than names.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.molang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.api.client.armature.molang.ArmatureQueries;
import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;

/**
 * Recursive-descent parser that turns a Molang script into a {@link MolangExpr.Node} tree.
 * Grammar:
 *
 * <pre>
 *   program     := statement (';' statement)*
 *   statement   := NAME '=' expression      ('temp.'-prefixed names are temps)
 *                | 'return' expression
 *                | expression
 *   expression  := ternary
 *   ternary     := coalesce ('?' expression (':' expression)?)?
 *   coalesce    := or ('??' or)*
 *   or          := and ('||' and)*
 *   and         := equality ('&&' equality)*
 *   equality    := comparison (('=='|'!=') comparison)*
 *   comparison  := additive (('<'|'>'|'<='|'>=') additive)*
 *   additive    := multiplicative (('+'|'-') multiplicative)*
 *   multiplicative := unary (('*'|'/') unary)*
 *   unary       := '-' unary | '+' unary | '!' unary | primary
 *   primary     := number | string | NAME ['(' args ')'] | '(' expression ')' | '{' ... '}'
 * </pre>
 *
 * A single-statement script yields the value of that statement; a multi-statement script
 * yields the value of its first {@code return} statement, or 0 if it has none. Malformed
 * scripts throw while parsing. Unknown queries read as 0 and log a single warning per
 * message.
 */
public final class MolangParser {
    /**
     * Shared empty array handed to each query that is read without arguments, so those reads
     * allocate nothing per evaluation.
     */
    private static final double[] NO_ARGS = new double[0];
    /**
     * Messages already logged by warnOnce; it is static and so shared by every parser instance,
     * and all access to it is synchronized on the set itself.
     */
    private static final Set<String> WARNED = new HashSet<>();

    private final String source;
    private final List<Token> tokens;
    /**
     * Cursor into tokens; the grammar methods only move it forward, so a parser instance serves a
     * single parse.
     */
    private int at;

    private MolangParser(String source) {
        this.source = source;
        this.tokens = tokenize(source);
    }

    /**
     * A fresh parser is built per call because the cursor is consumed; lexing errors come from the
     * constructor and grammar errors from program, both as IllegalArgumentException.
     */
    public static MolangExpr.Node parse(String source) {
        MolangParser parser = new MolangParser(source);
        return parser.program();
    }

    /**
     * Leaf node whose eval ignores its context; this is what lets fold and math evaluate constant
     * subtrees with a null context, and instanceof checks on this type drive all parse-time
     * folding.
     */
    public record Constant(double value) implements MolangExpr.Node {
        @Override
        public double eval(ArmatureContext context) {
            return this.value;
        }
    }

    // region Grammar
    private MolangExpr.Node program() {
        List<MolangExpr.Node> statements = new ArrayList<>();
        List<Boolean> returns = new ArrayList<>();
        while (!atEnd()) {
            // Empty statements are skipped, so a script of only semicolons, or an empty one, ends
            // with no statements and yields Constant(0).
            if (match(";")) continue;
            // The return word is matched case-insensitively and consumed here, so statement()
            // parses only the expression after it.
            boolean isReturn = peekWord("return");
            if (isReturn) at++;
            statements.add(statement());
            returns.add(isReturn);
            // Each statement must be followed by ';' or the end; "1 2" throws Expected ';' at the
            // second token.
            if (!atEnd() && !match(";")) {
                throw error("Expected ';'");
            }
        }
        if (statements.isEmpty()) return new Constant(0);
        // A lone statement is returned as is whether or not it used return, so "v.a = 2" yields 2.
        if (statements.size() == 1) return statements.get(0);
        // Only a `return` statement gives a multi-statement script its value; otherwise it reads 0.
        MolangExpr.Node[] all = statements.toArray(MolangExpr.Node[]::new);
        boolean[] isReturn = new boolean[all.length];
        for (int i = 0; i < all.length; i++) isReturn[i] = returns.get(i);
        // Statements run in order until the first return, so earlier assignments take effect
        // first: "v.a = 2; return v.a * 3" runs the assignment and then yields 6, and statements
        // after that return never run.
        return context -> {
            for (int i = 0; i < all.length; i++) {
                double value = all[i].eval(context);
                if (isReturn[i]) return value;
            }
            return 0;
        };
    }

    private MolangExpr.Node statement() {
        // "==" is lexed as one symbol, so peekAt(1, "=") sees only a real assignment and "a == b"
        // falls through to expression.
        if (peek().kind == Kind.NAME && peekAt(1, "=")) {
            String name = next().text;
            at++; // '='
            MolangExpr.Node value = expression();
            return assignment(name, value);
        }
        return expression();
    }

    private MolangExpr.Node assignment(String name, MolangExpr.Node value) {
        String normal = MolangVars.normalize(name);
        // The reserved-prefix check runs on the normalized name, so any name that normalizes to a
        // query. or math. prefix is rejected too.
        if (normal.startsWith("query.") || normal.startsWith("math.")) {
            throw error("Can't assign to " + name);
        }
        // The slot is resolved once here; the closure picks the temp or variable store by the
        // normalized temp. prefix and yields the assigned value.
        int slot = MolangVars.slot(normal);
        boolean temp = normal.startsWith("temp.");
        return context -> {
            double v = value.eval(context);
            if (temp) context.setTempSlot(slot, v);
            else context.setVariableSlot(slot, v);
            return v;
        };
    }

    private MolangExpr.Node expression() {
        return conditional();
    }

    private MolangExpr.Node conditional() {
        MolangExpr.Node condition = coalesce();
        if (!match("?")) return condition;
        // Both branches recurse into conditional, so nested ternaries group to the right: "a ? b :
        // c ? d : e" reads as a ? b : (c ? d : e). A missing ':' branch reads as 0.
        MolangExpr.Node then = conditional();
        MolangExpr.Node otherwise = match(":") ? conditional() : new Constant(0);
        // A constant condition picks its branch at parse time, so "1 ? v.a : v.b" becomes just the
        // v.a node; otherwise each evaluation runs only the chosen branch.
        if (condition instanceof Constant c) return c.value != 0 ? then : otherwise;
        return context -> condition.eval(context) != 0 ? then.eval(context) : otherwise.eval(context);
    }

    private MolangExpr.Node coalesce() {
        MolangExpr.Node left = or();
        while (match("??")) {
            // A ?? B: this model has no null value, so the right side is parsed and
            // dropped and the coalesce reads as its left side.
            or();
        }
        return left;
    }

    private MolangExpr.Node or() {
        MolangExpr.Node left = and();
        while (match("||")) {
            MolangExpr.Node a = left, b = and();
            // The result is normalized to 1 or 0, so "5 || 0" yields 1; Java's && skips b whenever
            // a is nonzero.
            left = fold(a, b, context -> a.eval(context) == 0 && b.eval(context) == 0 ? 0 : 1);
        }
        return left;
    }

    private MolangExpr.Node and() {
        MolangExpr.Node left = equality();
        while (match("&&")) {
            MolangExpr.Node a = left, b = equality();
            // Also normalized: "3 && 2" yields 1, and b is not evaluated when a is 0.
            left = fold(a, b, context -> a.eval(context) != 0 && b.eval(context) != 0 ? 1 : 0);
        }
        return left;
    }

    private MolangExpr.Node equality() {
        MolangExpr.Node left = comparison();
        while (true) {
            MolangExpr.Node a = left;
            if (match("==")) {
                MolangExpr.Node b = comparison();
                // Equality allows a 1e-6 tolerance, so "0.1 + 0.2 == 0.3" yields 1 even though the
                // two doubles differ; != below is its exact complement.
                left = fold(a, b, context -> Math.abs(a.eval(context) - b.eval(context)) < 1.0E-6 ? 1 : 0);
            } else if (match("!=")) {
                MolangExpr.Node b = comparison();
                left = fold(a, b, context -> Math.abs(a.eval(context) - b.eval(context)) >= 1.0E-6 ? 1 : 0);
            } else {
                return left;
            }
        }
    }

    private MolangExpr.Node comparison() {
        MolangExpr.Node left = additive();
        while (true) {
            MolangExpr.Node a = left;
            // Comparisons yield 1 or 0 and chain left to right, so "3 > 2 > 1" becomes (1) > 1 and
            // yields 0.
            if (match("<=")) {
                MolangExpr.Node b = additive();
                left = fold(a, b, context -> a.eval(context) <= b.eval(context) ? 1 : 0);
            } else if (match(">=")) {
                MolangExpr.Node b = additive();
                left = fold(a, b, context -> a.eval(context) >= b.eval(context) ? 1 : 0);
            } else if (match("<")) {
                MolangExpr.Node b = additive();
                left = fold(a, b, context -> a.eval(context) < b.eval(context) ? 1 : 0);
            } else if (match(">")) {
                MolangExpr.Node b = additive();
                left = fold(a, b, context -> a.eval(context) > b.eval(context) ? 1 : 0);
            } else {
                return left;
            }
        }
    }

    private MolangExpr.Node additive() {
        MolangExpr.Node left = multiplicative();
        while (true) {
            MolangExpr.Node a = left;
            // Left-associative: each new operand folds onto the running left, so "10 - 2 - 3" is
            // (10 - 2) - 3 = 5, and an all-constant chain collapses to one Constant.
            if (match("+")) {
                MolangExpr.Node b = multiplicative();
                left = fold(a, b, context -> a.eval(context) + b.eval(context));
            } else if (match("-")) {
                MolangExpr.Node b = multiplicative();
                left = fold(a, b, context -> a.eval(context) - b.eval(context));
            } else {
                return left;
            }
        }
    }

    private MolangExpr.Node multiplicative() {
        MolangExpr.Node left = unary();
        while (true) {
            MolangExpr.Node a = left;
            if (match("*")) {
                MolangExpr.Node b = unary();
                left = fold(a, b, context -> a.eval(context) * b.eval(context));
            } else if (match("/")) {
                MolangExpr.Node b = unary();
                left = fold(a, b, context -> {
                    // The divisor is evaluated first, and the dividend is not evaluated at all
                    // when the divisor is 0.
                    double divisor = b.eval(context);
                    return divisor == 0 ? 0 : a.eval(context) / divisor; // x/0 reads as 0
                });
            } else {
                return left;
            }
        }
    }

    private MolangExpr.Node unary() {
        if (match("-")) {
            MolangExpr.Node a = unary();
            // Passing a as both operands lets fold test a single operand, so "-(2 * 3)" folds to
            // Constant(-6).
            return fold(a, a, context -> -a.eval(context));
        }
        // Unary plus adds no node.
        if (match("+")) return unary();
        if (match("!")) {
            MolangExpr.Node a = unary();
            // Logical not yields 1 for 0 and 0 for any other value, so "!5" is 0.
            return fold(a, a, context -> a.eval(context) == 0 ? 1 : 0);
        }
        return primary();
    }

    private MolangExpr.Node primary() {
        Token token = next();
        switch (token.kind) {
            case NUMBER:
                // The token text excludes any f suffix, so "2f" parses as 2.0.
                return new Constant(Double.parseDouble(token.text));
            case STRING:
                return new Constant(0); // strings read as 0
            case SYMBOL:
                if (token.text.equals("(")) {
                    MolangExpr.Node inner = expression();
                    expect(")");
                    return inner;
                }
                if (token.text.equals("{")) {
                    // Skip a braced block; it reads as 0.
                    int depth = 1;
                    // Nesting is tracked by depth and the inner tokens are consumed without being
                    // parsed; an unclosed block stops at END instead of throwing.
                    while (!atEnd() && depth > 0) {
                        Token t = next();
                        if (t.text.equals("{")) depth++;
                        else if (t.text.equals("}")) depth--;
                    }
                    return new Constant(0);
                }
                // Any other symbol in operand position lands here, including tokens the lexer
                // accepts but no grammar rule consumes, such as '[' or '->'.
                throw error("Unexpected '" + token.text + "'");
            case NAME:
                return name(token.text);
            default:
                // Only END reaches this branch, since every other token kind is handled above.
                throw error("Unexpected end");
        }
    }

    private MolangExpr.Node name(String raw) {
        // Lowercasing with Locale.ROOT makes keyword, query and math lookups ignore case whatever
        // the default locale is.
        String name = raw.toLowerCase(Locale.ROOT);
        List<MolangExpr.Node> args = new ArrayList<>();
        boolean call = false;
        // An argument list is parsed before the name is classified, so "true()" consumes its
        // parentheses and still reads 1.
        if (match("(")) {
            call = true;
            if (!match(")")) {
                do {
                    args.add(expression());
                } while (match(","));
                expect(")");
            }
        }
        switch (name) {
            case "true" -> {
                return new Constant(1);
            }
            case "false" -> {
                return new Constant(0);
            }
            case "this" -> {
                return new Constant(0);
            }
        }
        if (name.startsWith("math.")) {
            // substring(5) strips "math.", so "math.sin" dispatches as "sin"; this test runs
            // before normalize, so only the literal math. prefix reaches here.
            return math(name.substring(5), args);
        }
        String normal = MolangVars.normalize(name);
        if (normal.startsWith("query.")) {
            ArmatureQueries.Query query = ArmatureQueries.get(normal);
            // An unknown query becomes Constant(0) at parse time; the warning embeds the whole
            // source, so each distinct script logs its own single warning.
            if (query == null) {
                warnOnce("Unknown Molang query " + name + " in \"" + this.source + "\"; it reads as 0");
                return new Constant(0);
            }
            // With arguments, each evaluation computes them into a fresh array; "query.x" and
            // "query.x()" both take the no-argument path below.
            if (call && !args.isEmpty()) {
                MolangExpr.Node[] argNodes = args.toArray(MolangExpr.Node[]::new);
                return context -> {
                    double[] values = new double[argNodes.length];
                    for (int i = 0; i < values.length; i++) values[i] = argNodes[i].eval(context);
                    return query.get(context, values);
                };
            }
            return context -> query.get(context, NO_ARGS);
        }
        // Any other name is a variable resolved to a slot once; the temp. test on the normalized
        // name decides which store the closure reads.
        int slot = MolangVars.slot(normal);
        if (normal.startsWith("temp.")) {
            return context -> context.tempSlot(slot);
        }
        return context -> context.variableSlot(slot);
    }

    private MolangExpr.Node math(String function, List<MolangExpr.Node> args) {
        // Missing arguments default to Constant(0), so "math.min(5)" is min(5, 0) = 0 and, being
        // all constants, folds at parse time; arguments past the third are parsed but unused.
        MolangExpr.Node a = args.size() > 0 ? args.get(0) : new Constant(0);
        MolangExpr.Node b = args.size() > 1 ? args.get(1) : new Constant(0);
        MolangExpr.Node c = args.size() > 2 ? args.get(2) : new Constant(0);
        MolangExpr.Node node;
        node = switch (function) {
            case "pi" -> new Constant(Math.PI);
            // Trig works in degrees.
            case "sin" -> context -> Math.sin(Math.toRadians(a.eval(context)));
            case "cos" -> context -> Math.cos(Math.toRadians(a.eval(context)));
            case "asin" -> context -> Math.toDegrees(Math.asin(a.eval(context)));
            case "acos" -> context -> Math.toDegrees(Math.acos(a.eval(context)));
            case "atan" -> context -> Math.toDegrees(Math.atan(a.eval(context)));
            case "atan2" -> context -> Math.toDegrees(Math.atan2(a.eval(context), b.eval(context)));
            case "abs" -> context -> Math.abs(a.eval(context));
            case "ceil" -> context -> Math.ceil(a.eval(context));
            case "floor" -> context -> Math.floor(a.eval(context));
            // Math.round returns a long that widens back to double; halves round up, so -2.5 gives
            // -2.
            case "round" -> context -> Math.round(a.eval(context));
            // The long cast truncates toward zero, so -2.7 gives -2.
            case "trunc" -> context -> (long) a.eval(context);
            case "sqrt" -> context -> Math.sqrt(a.eval(context));
            case "exp" -> context -> Math.exp(a.eval(context));
            case "ln" -> context -> Math.log(a.eval(context));
            case "pow" -> context -> Math.pow(a.eval(context), b.eval(context));
            case "sign" -> context -> Math.signum(a.eval(context));
            case "copy_sign" -> context -> Math.copySign(a.eval(context), b.eval(context));
            case "min" -> context -> Math.min(a.eval(context), b.eval(context));
            case "max" -> context -> Math.max(a.eval(context), b.eval(context));
            case "mod" -> context -> {
                double d = b.eval(context);
                return d == 0 ? 0 : a.eval(context) % d;
            };
            // Arguments are (value, min, max): clamp(15, 0, 10) is max(0, min(10, 15)) = 10.
            case "clamp" -> context -> Math.max(b.eval(context), Math.min(c.eval(context), a.eval(context)));
            case "lerp" -> context -> {
                double from = a.eval(context);
                // lerp(0, 10, 0.25) is 0 + 10 * 0.25 = 2.5; t outside 0..1 extrapolates.
                return from + (b.eval(context) - from) * c.eval(context);
            };
            case "inverse_lerp" -> context -> {
                double from = a.eval(context), to = b.eval(context);
                // inverse_lerp(0, 10, 2.5) is 0.25; an empty range yields 0 rather than dividing
                // by zero.
                return to == from ? 0 : (c.eval(context) - from) / (to - from);
            };
            // lerprotate takes the shortest arc between two angles.
            case "lerprotate" -> context -> {
                double from = a.eval(context);
                // Only the difference is wrapped, not the result: lerprotate(350, 10, 0.5) wraps
                // -340 to 20 and yields 350 + 10 = 360.
                return from + wrapDegrees(b.eval(context) - from) * c.eval(context);
            };
            case "min_angle" -> context -> wrapDegrees(a.eval(context));
            case "hermite_blend" -> context -> {
                double t = a.eval(context);
                // hermite_blend(0.5) is 0.75 - 0.25 = 0.5.
                return 3 * t * t - 2 * t * t * t;
            };
            case "random" -> context -> {
                double lo = a.eval(context);
                // Uniform in [lo, hi) when hi > lo; reversed bounds scale from lo downward.
                return lo + ThreadLocalRandom.current().nextDouble() * (b.eval(context) - lo);
            };
            case "random_integer" -> context -> {
                long lo = Math.round(a.eval(context));
                long hi = Math.round(b.eval(context));
                // Both bounds are rounded and hi is inclusive, so random_integer(1, 6) calls
                // nextLong(1, 7); hi <= lo yields lo.
                return hi <= lo ? lo : ThreadLocalRandom.current().nextLong(lo, hi + 1);
            };
            case "die_roll" -> context -> {
                // die_roll(n, lo, hi) sums n rolls of random(lo, hi).
                int n = (int) a.eval(context);
                double lo = b.eval(context), hi = c.eval(context);
                double sum = 0;
                for (int i = 0; i < n; i++) sum += lo + ThreadLocalRandom.current().nextDouble() * (hi - lo);
                return sum;
            };
            case "die_roll_integer" -> context -> {
                int n = (int) a.eval(context);
                long lo = Math.round(b.eval(context)), hi = Math.round(c.eval(context));
                long sum = 0;
                // Each roll is an inclusive integer draw with the same rules as random_integer.
                for (int i = 0; i < n; i++) sum += hi <= lo ? lo : ThreadLocalRandom.current().nextLong(lo, hi + 1);
                return sum;
            };
            default -> throw error("Unknown function math." + function);
        };
        // Pure math over constants folds away (randomness never does).
        boolean pure = !function.startsWith("random") && !function.startsWith("die_roll");
        // allMatch is true for an empty list, so "math.sin()" folds to sin(0) = 0; pi is already a
        // Constant and is skipped.
        if (pure && !(node instanceof Constant) && args.stream().allMatch(arg -> arg instanceof Constant)) {
            return new Constant(node.eval(null));
        }
        return node;
    }

    /**
     * Wraps degrees into [-180, 180). Java's remainder keeps the sign, so fold back manually.
     */
    private static double wrapDegrees(double degrees) {
        // Example: -190 % 360 stays -190, which is below -180, so 170 results; 540 % 360 is 180,
        // which moves down to -180.
        double d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }
    // endregion

    private static MolangExpr.Node fold(
            MolangExpr.Node a,
            MolangExpr.Node b,
            MolangExpr.Node op
    ) {
        // Constants ignore their context, so evaluating op with null is sound only when both
        // operands are Constants: "2 * 3 + 1" folds to Constant(7).
        if (a instanceof Constant && b instanceof Constant) return new Constant(op.eval(null));
        return op;
    }

    private static void warnOnce(String message) {
        synchronized (WARNED) {
            // add returns false for a message already present, so each distinct message is logged
            // once while the class stays loaded.
            if (WARNED.add(message)) {
                CoolCatCanvas.LOGGER.warn(message);
            }
        }
    }

    // region Lexer
    private enum Kind {NUMBER, NAME, STRING, SYMBOL, END}

    /**
     * position is the source index used in error messages; for strings it is the first character
     * inside the quote.
     */
    private record Token(
            Kind kind,
            String text,
            int position
    ) {}

    /**
     * Two-character symbols come first and the scan takes the first match, so "==" becomes one
     * token rather than two '='.
     */
    private static final String[] SYMBOLS = {
            "??", "==", "!=", "<=", ">=", "&&", "||", "->",
            "+", "-", "*", "/", "(", ")", ",", "?", ":", "<", ">", "!", "=",
            ";", "{", "}", "[", "]"
    };

    private static List<Token> tokenize(String source) {
        List<Token> tokens = new ArrayList<>();
        int i = 0, n = source.length();
        scan:
        while (i < n) {
            char ch = source.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
                continue;
            }
            // Numbers (123, 1.5, .5, 2f).
            if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(source.charAt(i + 1)))) {
                int start = i;
                while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) i++;
                // A trailing f or F is consumed but kept out of the token text.
                if (i < n && (source.charAt(i) == 'f' || source.charAt(i) == 'F')) {
                    tokens.add(new Token(Kind.NUMBER, source.substring(start, i), start));
                    i++;
                } else {
                    tokens.add(new Token(Kind.NUMBER, source.substring(start, i), start));
                }
                continue;
            }
            // Names/queries (query.foo(), v.bar, t.baz). Case is preserved here and
            // folded where identifiers are compared.
            if (Character.isLetter(ch) || ch == '_') {
                int start = i;
                while (i < n) {
                    char c = source.charAt(i);
                    // A dot continues a name only when a letter or underscore follows, so "v.a.b"
                    // is one name while "v.a.5" lexes as the name "v.a" and the number ".5".
                    if (!Character.isLetterOrDigit(c)
                            && c != '_'
                            && !(c == '.' && i + 1 < n && (Character.isLetter(source.charAt(i + 1)) || source.charAt(i + 1) == '_'))) {
                        break;
                    }
                    i++;
                }
                tokens.add(new Token(Kind.NAME, source.substring(start, i), start));
                continue;
            }
            // Single- or double-quoted strings.
            if (ch == '\'' || ch == '"') {
                i++;
                int start = i;
                while (i < n && source.charAt(i) != ch) i++;
                tokens.add(new Token(Kind.STRING, source.substring(start, Math.min(i, n)), start));
                i++;
                continue;
            }
            for (String symbol : SYMBOLS) {
                if (source.startsWith(symbol, i)) {
                    tokens.add(new Token(Kind.SYMBOL, symbol, i));
                    i += symbol.length();
                    continue scan;
                }
            }
            // error() can't be used yet because tokens is still being built; this message gives
            // the raw character index.
            throw new IllegalArgumentException("Unexpected '" + ch + "' at " + i + " in \"" + source + "\"");
        }
        // END sits at the source length and ends every list, so peek never indexes past the list.
        tokens.add(new Token(Kind.END, "", n));
        return tokens;
    }

    private Token peek() {
        return this.tokens.get(this.at);
    }

    private boolean peekAt(int offset, String symbol) {
        int index = this.at + offset;
        return index < this.tokens.size()
                && this.tokens.get(index).kind == Kind.SYMBOL
                && this.tokens.get(index).text.equals(symbol);
    }

    private boolean peekWord(String word) {
        Token token = peek();
        return token.kind == Kind.NAME && token.text.equalsIgnoreCase(word);
    }

    private Token next() {
        Token token = this.tokens.get(this.at);
        // next never moves past END, so reads beyond the end keep returning END and primary
        // reports Unexpected end.
        if (token.kind != Kind.END) this.at++;
        return token;
    }

    private boolean atEnd() {
        return peek().kind == Kind.END;
    }

    private boolean match(String symbol) {
        Token token = peek();
        // Only SYMBOL tokens match, so a quoted "(" string never counts as a parenthesis.
        if (token.kind == Kind.SYMBOL && token.text.equals(symbol)) {
            this.at++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) {
        if (!match(symbol)) {
            throw error("Expected '" + symbol + "'");
        }
    }

    private IllegalArgumentException error(String message) {
        // The position is that of the token at the cursor when the error is built, which for
        // errors raised after next() is the token following the offending one.
        return new IllegalArgumentException(message + " at " + peek().position + " in \"" + this.source + "\"");
    }
    // endregion
}
