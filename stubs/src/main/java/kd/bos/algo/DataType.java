// Stand-in for the platform's algo DataType: the column types of a DataSet, with their H2 column type.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;

public enum DataType {
    StringType("VARCHAR"),
    IntegerType("INTEGER"),
    LongType("BIGINT"),
    BigDecimalType("NUMERIC"),
    DoubleType("DOUBLE PRECISION"),
    BooleanType("BOOLEAN"),
    DateType("TIMESTAMP"),
    TimestampType("TIMESTAMP"),
    AnyType("VARCHAR");

    private final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    String sqlType() {
        return sqlType;
    }

    // Brings a value to the Java class this type holds.
    Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (this) {
            case StringType:
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
                if (v instanceof Date && !(v instanceof java.sql.Date)) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
                }
                return String.valueOf(v);
            case IntegerType:
                return v instanceof Integer ? v : blank(v) ? null : (Integer) toDecimal(v).intValue();
            case LongType:
                return v instanceof Long ? v : blank(v) ? null : (Long) toDecimal(v).longValue();
            case BigDecimalType:
                return blank(v) ? null : toDecimal(v);
            case DoubleType:
                return blank(v) ? null : (Double) toDecimal(v).doubleValue();
            case BooleanType:
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                String s = v.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case DateType:
            case TimestampType:
                return toDate(v);
            default:
                return v;
        }
    }

    private static boolean blank(Object v) {
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    static BigDecimal toDecimal(Object v) {
        BigDecimal d;
        if (v instanceof BigDecimal) {
            d = (BigDecimal) v;
        } else if (v instanceof Boolean) {
            d = (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else {
            d = new BigDecimal(v.toString().trim());
        }
        return d.scale() < 0 ? d.setScale(0) : d;
    }

    static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof OffsetDateTime) {
            return Timestamp.from(((OffsetDateTime) v).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s.length() == 16 ? s + ":00" : s);
    }

    static DataType ofSqlType(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return BigDecimalType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.DATE:
                return DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
            case java.sql.Types.TIME:
                return TimestampType;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.CLOB:
                return StringType;
            default:
                return AnyType;
        }
    }
}
