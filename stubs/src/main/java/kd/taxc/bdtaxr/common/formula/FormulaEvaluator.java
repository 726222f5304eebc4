// Stand-in for the tax base module's formula language: evaluates a declaration/draft cell formula. Terms:
// {Q[table#row#field]} another cell, {P[name]} a parameter, {M[SQL]} the first value of an SQL query on the database
// (#orgid, #startPeriod... replaced from the parameters), {C[plugin,arg...]} a code get-value plugin; numbers,
// 'strings', + - * /, comparisons, && || !, if(c,a,b), MIN, MAX, ABS, ROUND, SUM.
package kd.taxc.bdtaxr.common.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class FormulaEvaluator {

    private final String text;
    private final Function<String, Object> cells;
    private final Function<String, Object> params;
    private final Function<String, Object> sql;
    private final Function<String, Object> code;
    private int pos;

    public FormulaEvaluator(String text, Function<String, Object> cells, Function<String, Object> params,
                            Function<String, Object> sql, Function<String, Object> code) {
        this.text = text;
        this.cells = cells;
        this.params = params;
        this.sql = sql;
        this.code = code;
    }

    public static Object eval(String formula, Map<String, String> cells, Map<String, ?> params,
                              Function<String, Object> sql, Function<String, Object> code) {
        return new FormulaEvaluator(formula, cells::get, params::get, sql, code).parse();
    }

    public Object parse() {
        Object value = or();
        skip();
        if (pos < text.length()) {
            throw new IllegalArgumentException("Unexpected '" + text.substring(pos) + "' in formula " + text);
        }
        return value;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(String token) {
        skip();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private Object or() {
        Object left = and();
        while (eat("||")) {
            Object right = and();
            left = truth(left) || truth(right);
        }
        return left;
    }

    private Object and() {
        Object left = compare();
        while (eat("&&")) {
            Object right = compare();
            left = truth(left) && truth(right);
        }
        return left;
    }

    private Object compare() {
        Object left = additive();
        while (true) {
            String op = eat("==") ? "==" : eat("!=") ? "!=" : eat(">=") ? ">=" : eat("<=") ? "<="
                    : eat(">") ? ">" : eat("<") ? "<" : eat("=") ? "==" : null;
            if (op == null) {
                return left;
            }
            Object right = additive();
            int c = compareValues(left, right);
            switch (op) {
                case "==": left = c == 0; break;
                case "!=": left = c != 0; break;
                case ">=": left = c >= 0; break;
                case "<=": left = c <= 0; break;
                case ">": left = c > 0; break;
                default: left = c < 0;
            }
        }
    }

    private Object additive() {
        Object left = term();
        while (true) {
            if (eat("+")) {
                Object right = term();
                left = (isNumber(left) && isNumber(right)) ? num(left).add(num(right)) : str(left) + str(right);
            } else if (eat("-")) {
                left = num(left).subtract(num(term()));
            } else {
                return left;
            }
        }
    }

    private Object term() {
        Object left = unary();
        while (true) {
            if (eat("*")) {
                left = num(left).multiply(num(unary()));
            } else if (eat("/")) {
                BigDecimal divisor = num(unary());
                left = divisor.signum() == 0 ? BigDecimal.ZERO : num(left).divide(divisor, MathContext.DECIMAL64);
            } else {
                return left;
            }
        }
    }

    private Object unary() {
        if (eat("-")) {
            return num(unary()).negate();
        }
        if (eat("!")) {
            return !truth(unary());
        }
        return primary();
    }

    private Object primary() {
        skip();
        if (eat("(")) {
            Object value = or();
            eat(")");
            return value;
        }
        if (text.startsWith("{", pos) && pos + 2 < text.length() && text.charAt(pos + 2) == '[') {
            char kind = text.charAt(pos + 1);
            int end = text.indexOf("]}", pos);
            String inner = text.substring(pos + 3, end).trim();
            pos = end + 2;
            switch (Character.toUpperCase(kind)) {
                case 'Q': return value(cells.apply(inner));
                case 'P': return value(params.apply(inner));
                case 'M': return value(sql.apply(inner));
                default: return value(code.apply(inner));
            }
        }
        char ch = text.charAt(pos);
        if (ch == '\'' || ch == '"') {
            int end = text.indexOf(ch, pos + 1);
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return s;
        }
        if (Character.isDigit(ch) || ch == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        String name = text.substring(start, pos).toUpperCase();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Unexpected '" + text.substring(pos) + "' in formula " + text);
        }
        if ("TRUE".equals(name) || "FALSE".equals(name)) {
            return "TRUE".equals(name);
        }
        List<Object> args = new ArrayList<>();
        if (eat("(")) {
            if (!eat(")")) {
                if ("IF".equals(name)) {
                    boolean condition = truth(or());
                    eat(",");
                    Object thenValue = or();
                    eat(",");
                    Object elseValue = or();
                    eat(")");
                    return condition ? thenValue : elseValue;
                }
                do {
                    args.add(or());
                } while (eat(","));
                eat(")");
            }
        }
        return call(name, args);
    }

    private Object call(String name, List<Object> args) {
        switch (name) {
            case "MIN": return args.stream().map(this::num).reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
            case "MAX": return args.stream().map(this::num).reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
            case "SUM": return args.stream().map(this::num).reduce(BigDecimal.ZERO, BigDecimal::add);
            case "ABS": return num(args.get(0)).abs();
            case "ROUND": return num(args.get(0)).setScale(args.size() > 1 ? num(args.get(1)).intValue() : 0, RoundingMode.HALF_UP);
            default: throw new IllegalArgumentException("Unknown function " + name + " in formula " + text);
        }
    }

    private Object value(Object raw) {
        if (raw == null) {
            return BigDecimal.ZERO;
        }
        if (raw instanceof BigDecimal || raw instanceof Boolean) {
            return raw;
        }
        if (raw instanceof Number) {
            return new BigDecimal(raw.toString());
        }
        String s = raw.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return s.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?") ? new BigDecimal(s) : s;
    }

    private boolean isNumber(Object o) {
        return o instanceof BigDecimal;
    }

    private BigDecimal num(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        Object v = value(o);
        return v instanceof BigDecimal ? (BigDecimal) v : BigDecimal.ZERO;
    }

    private String str(Object o) {
        return o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : String.valueOf(o);
    }

    private boolean truth(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).signum() != 0;
        }
        return o != null && !o.toString().isEmpty();
    }

    private int compareValues(Object a, Object b) {
        if ((isNumber(a) || a instanceof Boolean) && (isNumber(b) || b instanceof Boolean)) {
            return num(a).compareTo(num(b));
        }
        return str(a).compareTo(str(b));
    }

    public static String format(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            return d.scale() > 8 ? d.setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() : d.toPlainString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? "" : value.toString();
    }
}
