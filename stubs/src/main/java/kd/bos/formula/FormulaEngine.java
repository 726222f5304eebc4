// Stand-in for the platform's formula engine: evaluates Excel-style formulas (arithmetic, comparisons, AND/OR/NOT/IF) over a variable map.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class FormulaEngine {

    private static final Set<String> WORDS = Set.of("AND", "OR", "NOT", "TRUE", "FALSE", "NULL", "IF", "ISNULL",
            "ABS", "ROUND", "MAX", "MIN", "LEN", "IN");

    public static Object execExcelFormula(String formula, Map<String, Object> variables, Map<String, Object> functions) {
        // The functions map is never read here, so only the built-in names handled in call work
        // and any other name throws. The platform engine also runs functions passed in that map.
        Parser parser = new Parser(tokenize(formula), variables);
        Object value = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.pos) + "' in " + formula);
        }
        return value;
    }

    /** The identifiers an expression reads (function names, keywords and quoted texts left out). */
    public static Set<String> extractVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        List<String> tokens = tokenize(formula);
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
            if (isIdentifier(t) && !call && !WORDS.contains(t.toUpperCase())) {
                vars.add(t);
            }
        }
        return vars;
    }

    private static boolean isIdentifier(String t) {
        return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
    }

    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                tokens.add("'" + s.substring(i + 1, end));
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (List.of("<=", ">=", "<>", "!=", "==", "&&", "||").contains(two)) {
                    tokens.add(two);
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }
        return tokens;
    }

    private static final class Parser {
        private final List<String> tokens;
        private final Map<String, Object> vars;
        private int pos;

        Parser(List<String> tokens, Map<String, Object> vars) {
            this.tokens = tokens;
            this.vars = vars;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String... options) {
            String t = peek();
            for (String o : options) {
                if (t != null && t.equalsIgnoreCase(o)) {
                    pos++;
                    return true;
                }
            }
            return false;
        }

        private void expect(String t) {
            if (!accept(t)) {
                throw new IllegalArgumentException("expected '" + t + "' at " + peek());
            }
        }

        Object or() {
            Object left = and();
            while (accept("OR", "||")) {
                Object right = and();
                left = truth(left) || truth(right);
            }
            return left;
        }

        Object and() {
            Object left = not();
            while (accept("AND", "&&")) {
                Object right = not();
                left = truth(left) && truth(right);
            }
            return left;
        }

        Object not() {
            if ((peek() != null && peek().equals("!")) || ("NOT".equalsIgnoreCase(peek()) && !"(".equals(next()))) {
                pos++;
                return !truth(not());
            }
            return comparison();
        }

        private String next() {
            return pos + 1 < tokens.size() ? tokens.get(pos + 1) : null;
        }

        Object comparison() {
            Object left = additive();
            String op = peek();
            if (op != null && List.of("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(op)) {
                pos++;
                Object right = additive();
                int cmp = compare(left, right);
                switch (op) {
                    case "=":
                    case "==":
                        return cmp == 0;
                    case "!=":
                    case "<>":
                        return cmp != 0;
                    case "<":
                        return cmp < 0;
                    case "<=":
                        return cmp <= 0;
                    case ">":
                        return cmp > 0;
                    default:
                        return cmp >= 0;
                }
            }
            if (accept("IN")) {
                expect("(");
                boolean found = false;
                do {
                    found |= compare(left, or()) == 0;
                } while (accept(","));
                expect(")");
                return found;
            }
            return left;
        }

        Object additive() {
            Object left = term();
            while ("+".equals(peek()) || "-".equals(peek()) || "&".equals(peek())) {
                String op = tokens.get(pos++);
                Object right = term();
                if ("&".equals(op) || (!(isNumber(left) && isNumber(right)) && "+".equals(op))) {
                    left = String.valueOf(left == null ? "" : left) + (right == null ? "" : right);
                } else {
                    left = "+".equals(op) ? num(left).add(num(right)) : num(left).subtract(num(right));
                }
            }
            return left;
        }

        Object term() {
            Object left = unary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                String op = tokens.get(pos++);
                Object right = unary();
                left = "*".equals(op) ? num(left).multiply(num(right))
                        : num(left).divide(num(right), 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
            return left;
        }

        Object unary() {
            if (accept("-")) {
                return num(unary()).negate();
            }
            return primary();
        }

        Object primary() {
            String t = tokens.get(pos++);
            if ("(".equals(t)) {
                Object v = or();
                expect(")");
                return v;
            }
            if (t.startsWith("'")) {
                return t.substring(1);
            }
            if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
                return new BigDecimal(t);
            }
            if ("(".equals(peek())) {
                pos++;
                List<Object> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(or());
                    } while (accept(","));
                    expect(")");
                }
                return call(t.toUpperCase(), args);
            }
            switch (t.toUpperCase()) {
                case "TRUE":
                    return Boolean.TRUE;
                case "FALSE":
                    return Boolean.FALSE;
                case "NULL":
                    return null;
                default:
                    return vars == null ? null : vars.get(t);
            }
        }

        private Object call(String name, List<Object> args) {
            switch (name) {
                case "AND":
                    return args.stream().allMatch(FormulaEngine::truth);
                case "OR":
                    return args.stream().anyMatch(FormulaEngine::truth);
                case "NOT":
                    return !truth(args.get(0));
                case "IF":
                    return truth(args.get(0)) ? args.get(1) : (args.size() > 2 ? args.get(2) : Boolean.FALSE);
                case "ISNULL":
                    return args.get(0) == null || "".equals(args.get(0));
                case "ABS":
                    return num(args.get(0)).abs();
                case "ROUND":
                    return num(args.get(0)).setScale(args.size() > 1 ? num(args.get(1)).intValue() : 0, RoundingMode.HALF_UP);
                case "MAX":
                    return args.stream().map(FormulaEngine::num).reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
                case "MIN":
                    return args.stream().map(FormulaEngine::num).reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
                case "LEN":
                    return new BigDecimal(args.get(0) == null ? 0 : args.get(0).toString().length());
                default:
                    throw new IllegalArgumentException("unknown function " + name);
            }
        }
    }

    private static boolean isNumber(Object o) {
        return o instanceof Number;
    }

    private static BigDecimal num(Object o) {
        if (o == null || "".equals(o)) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(o.toString());
    }

    private static boolean truth(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return num(o).signum() != 0;
        }
        return o != null && !"".equals(o) && !"false".equalsIgnoreCase(o.toString()) && !"0".equals(o.toString());
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (isNumber(a) || isNumber(b)) {
            try {
                return num(a).compareTo(num(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof DynamicObject) {
            return compare(((DynamicObject) a).getPkValue(), b);
        }
        return a.toString().compareTo(b.toString());
    }
}
