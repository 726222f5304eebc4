// Stand-in for the platform's DataSet expression engine: loads a DataSet's rows into a temporary H2 table and runs expression SQL there.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;

final class AlgoSql {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.+?)\\s+as\\s+([\\w.]+)$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?s)^(.*[\\w)'\"\\]])\\s+([A-Za-z_]\\w*)$");
    private static final Pattern CAST_TYPE = Pattern.compile("(?i)\\bas\\s+(string|long|bigdecimal)\\s*\\)");
    private static final Pattern FIELD_COL = Pattern.compile("(?i)f_(\\d+)");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("end", "asc", "desc", "null", "and", "or",
            "not", "then", "else", "is", "in", "like", "true", "false", "when", "case", "between", "distinct"));

    static final class Result {
        final String[] labels;
        final DataType[] types;
        final List<Object[]> rows = new ArrayList<>();

        Result(int n) {
            labels = new String[n];
            types = new DataType[n];
        }
    }

    private AlgoSql() {
    }

    // Runs sql, in which {t} names the table holding the rows: column r_i is the row number, f_i is field i.
    static Result query(RowMeta meta, List<Object[]> rows, String sql) {
        String t = "algo_t" + SEQ.incrementAndGet();
        StringBuilder ddl = new StringBuilder("create local temporary table ").append(t).append(" (r_i int");
        StringBuilder ins = new StringBuilder("insert into ").append(t).append(" values (?");
        for (int i = 0; i < meta.getFieldCount(); i++) {
            ddl.append(", f_").append(i).append(' ').append(meta.getDataType(i).sqlType());
            ins.append(", ?");
        }
        try (Connection c = DB.getConnection(); Statement st = c.createStatement()) {
            st.execute(ddl.append(')').toString());
            try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
                for (int r = 0; r < rows.size(); r++) {
                    Object[] row = rows.get(r);
                    ps.setInt(1, r);
                    for (int i = 0; i < meta.getFieldCount(); i++) {
                        ps.setObject(i + 2, toJdbc(meta.getDataType(i), i < row.length ? row[i] : null));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            try (ResultSet rs = st.executeQuery(sql.replace("{t}", t))) {
                ResultSetMetaData md = rs.getMetaData();
                Result res = new Result(md.getColumnCount());
                for (int i = 0; i < res.labels.length; i++) {
                    res.labels[i] = md.getColumnLabel(i + 1);
                    res.types[i] = DataType.ofSqlType(md.getColumnType(i + 1));
                }
                while (rs.next()) {
                    Object[] out = new Object[res.labels.length];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = res.types[i].convert(rs.getObject(i + 1));
                    }
                    res.rows.add(out);
                }
                return res;
            } finally {
                st.execute("drop table " + t);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("DataSet expression failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    private static Object toJdbc(DataType type, Object v) {
        if (v == null) {
            return null;
        }
        if (type == DataType.DateType || type == DataType.TimestampType) {
            Date d = DataType.toDate(v);
            return d == null ? null : new Timestamp(d.getTime());
        }
        if (type == DataType.AnyType || type == DataType.StringType) {
            return DataType.StringType.convert(v);
        }
        return type.convert(v);
    }

    // Field index of a result column named f_i, or -1.
    static int fieldColumn(String label) {
        Matcher m = FIELD_COL.matcher(label);
        return m.matches() ? Integer.parseInt(m.group(1)) : -1;
    }

    // Replaces field names (any case, dotted names too; not function names) outside string literals by their columns f_i.
    static String rewrite(String expr, RowMeta meta) {
        StringBuilder out = new StringBuilder();
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char ch = expr.charAt(i);
            if (ch == '\'') {
                int j = i + 1;
                while (j < n && !(expr.charAt(j) == '\'' && (j + 1 >= n || expr.charAt(j + 1) != '\''))) {
                    j += expr.charAt(j) == '\'' ? 2 : 1;
                }
                out.append(expr, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (ch == '"') {
                int j = expr.indexOf('"', i + 1);
                j = j < 0 ? n : j;
                String inner = expr.substring(i + 1, j);
                int f = meta.find(inner);
                out.append(f >= 0 ? "f_" + f : "'" + inner.replace("'", "''") + "'");
                i = j + 1;
            } else if (Character.isLetter(ch) || ch == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
                    j++;
                }
                String token = expr.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(expr.charAt(k))) {
                    k++;
                }
                int f = k < n && expr.charAt(k) == '(' ? -1 : meta.find(token);
                out.append(f >= 0 ? "f_" + f : token);
                i = j;
            } else if (Character.isDigit(ch)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                out.append(expr, i, j);
                i = j;
            } else if (ch == '=' && i + 1 < n && expr.charAt(i + 1) == '=') {
                out.append('=');
                i += 2;
            } else {
                out.append(ch);
                i++;
            }
        }
        Matcher m = CAST_TYPE.matcher(out);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String type = m.group(1).toLowerCase(Locale.ROOT);
            m.appendReplacement(sb, "as " + ("string".equals(type) ? "VARCHAR" : "long".equals(type) ? "BIGINT" : "NUMERIC") + ")");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Splits a list on commas outside brackets and quotes.
    static String[] splitTop(String list) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char ch = list.charAt(i);
            if (ch == '\'') {
                quote = !quote;
            } else if (!quote && ch == '(') {
                depth++;
            } else if (!quote && ch == ')') {
                depth--;
            } else if (!quote && depth == 0 && ch == ',') {
                parts.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(list.substring(start).trim());
        parts.removeIf(String::isEmpty);
        return parts.toArray(new String[0]);
    }

    // {expression, alias or null} of a select item such as "a+b as c", "cast(id as String) id" or "name".
    static String[] exprAlias(String item) {
        String s = item.trim();
        Matcher m = AS_ALIAS.matcher(s);
        if (m.matches() && balanced(m.group(1))) {
            return new String[]{m.group(1).trim(), m.group(2)};
        }
        m = BARE_ALIAS.matcher(s);
        if (m.matches() && balanced(m.group(1)) && !KEYWORDS.contains(m.group(2).toLowerCase(Locale.ROOT))
                && !KEYWORDS.contains(lastWord(m.group(1)))) {
            return new String[]{m.group(1).trim(), m.group(2)};
        }
        return new String[]{s, null};
    }

    private static String lastWord(String s) {
        String[] words = s.trim().split("\\s+");
        return words[words.length - 1].toLowerCase(Locale.ROOT);
    }

    private static boolean balanced(String s) {
        int depth = 0;
        boolean quote = false;
        for (char ch : s.toCharArray()) {
            if (ch == '\'') {
                quote = !quote;
            } else if (!quote && ch == '(') {
                depth++;
            } else if (!quote && ch == ')') {
                depth--;
            }
        }
        return depth == 0 && !quote;
    }

    // Gives a "select ..." without a from clause (or with any table name) the rows' table {t}.
    static String withFrom(String sql) {
        String lower = sql.toLowerCase(Locale.ROOT);
        int depth = 0;
        boolean quote = false;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'') {
                quote = !quote;
            } else if (!quote && ch == '(') {
                depth++;
            } else if (!quote && ch == ')') {
                depth--;
            } else if (!quote && depth == 0 && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)) && sql.charAt(i - 1) != '_')) {
                if (wordAt(lower, i, "from")) {
                    Matcher m = Pattern.compile("^from\\s+[\\w.]+").matcher(sql.substring(i));
                    return m.find() ? sql.substring(0, i) + "from {t}" + sql.substring(i + m.end()) : sql;
                }
                for (String kw : new String[]{"where", "group", "having", "order", "limit"}) {
                    if (wordAt(lower, i, kw)) {
                        return sql.substring(0, i) + "from {t} " + sql.substring(i);
                    }
                }
            }
        }
        return sql + " from {t}";
    }

    private static boolean wordAt(String lower, int i, String word) {
        int end = i + word.length();
        return lower.startsWith(word, i) && (end >= lower.length() || !Character.isLetterOrDigit(lower.charAt(end)) && lower.charAt(end) != '_');
    }

    // A value as a key for grouping, joining and distinct: numbers by value, dates by time.
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = DataType.toDecimal(v);
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v == null ? null : v.toString();
    }
}
