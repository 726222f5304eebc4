// Stand-in for the platform's QFilter: a condition "property cp value" joined with and/or, evaluated in Java
// against records of the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.host.DataStore;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean isAnd) {
        this(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    /** This filter split into the filters it joins with AND (itself when it has an OR). */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        if (nests.stream().anyMatch(n -> "OR".equals(n.getOp()))) {
            parts.add(this);
        } else {
            parts.add(new QFilter(property, cp, value));
            for (QFilterNest n : nests) {
                parts.addAll(java.util.Arrays.asList(n.getFilter().recombine()));
            }
        }
        return parts.toArray(new QFilter[0]);
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    @Override
    public QFilter clone() {
        return copy();
    }

    /** The property paths this filter and its nested filters read. */
    public void collectProperties(List<String> paths) {
        if (!property.isEmpty()) {
            paths.add(property);
        }
        for (QFilterNest n : nests) {
            n.getFilter().collectProperties(paths);
        }
    }

    /** Evaluates the filter, reading property values through the resolver; AND binds tighter than OR. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = false;
        boolean group = testSelf(resolver);
        for (QFilterNest n : nests) {
            boolean next = n.getFilter().test(resolver);
            if ("OR".equals(n.getOp())) {
                result = result || group;
                group = next;
            } else {
                group = group && next;
            }
        }
        return result || group;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if (property.isEmpty()) {
            return true;
        }
        Object actual = resolver.apply(property);
        switch (cp) {
            case "is null":
                return actual == null || (actual instanceof String && ((String) actual).trim().isEmpty());
            case "is not null":
                return !(actual == null || (actual instanceof String && ((String) actual).trim().isEmpty()));
            case "=":
            case "==":
                return value instanceof QEmptyValue ? isEmptyValue(actual) : equal(actual, value);
            case "!=":
            case "<>":
                return value instanceof QEmptyValue ? !isEmptyValue(actual) : !equal(actual, value);
            case ">":
                return actual != null && value != null && DataStore.compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && DataStore.compare(actual, value) >= 0;
            case "<":
                return actual != null && value != null && DataStore.compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && DataStore.compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return like(actual, value);
            case "not like":
                return !like(actual, value);
            case "ftlike":
                return ftlike(actual);
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private static boolean isEmptyValue(Object v) {
        return v == null || DataStore.isEmptyId(v) || (v instanceof String && ((String) v).trim().isEmpty());
    }

    /** An unset field reads as the database default: it equals null, 0 and blank text. */
    private static boolean equal(Object actual, Object expected) {
        if (actual == null || expected == null) {
            Object other = actual == null ? expected : actual;
            return other == null || (other instanceof Number && ((Number) other).doubleValue() == 0)
                    || (other instanceof String && ((String) other).trim().isEmpty());
        }
        return DataStore.same(actual, expected);
    }

    private boolean in(Object actual) {
        for (Object e : DataStore.elements(value)) {
            if (equal(actual, e)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(DataStore.asString(actual)).matches();
    }

    private boolean ftlike(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String text = DataStore.asString(actual);
        for (String word : value.toString().replace("%", "").split(",")) {
            if (!word.trim().isEmpty() && text.contains(word.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            if (value != null && (value instanceof java.util.Collection || value.getClass().isArray())) {
                StringBuilder list = new StringBuilder();
                for (Object element : DataStore.elements(value)) {
                    list.append(list.length() == 0 ? "" : ", ").append(sqlText(element));
                }
                sb.append(" (").append(list).append(')');
            } else {
                sb.append(' ').append(sqlText(value));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    // A value as SQL text: quoted strings and dates, plain numbers, as an expression string needs it.
    private static String sqlText(Object value) {
        if (value instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'";
        }
        return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : String.valueOf(value);
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
