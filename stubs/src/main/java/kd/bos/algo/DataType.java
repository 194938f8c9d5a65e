// Stand-in for the platform's kd.bos.algo.DataType (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/** Column type of a RowMeta field; the constants are singletons. */
public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType TimestampType = new DataType("Timestamp");
    /** Type of a column holding only nulls (addNullField, null literals). */
    public static final DataType NullType = new DataType("Null");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(DataType other) {
        return other != null && name.equals(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && equals((DataType) o);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    boolean isNumeric() {
        return this == LongType || this == IntegerType || this == BigDecimalType || this == DoubleType;
    }

    /** The type a value of this Java class is kept under. */
    public static DataType of(Object v) {
        if (v == null) {
            return NullType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DoubleType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof Date) {
            return TimestampType;
        }
        return StringType;
    }

    /** Converts a number to the Java class of a numeric type; other values are kept as they are. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        if (this == LongType) {
            return v instanceof Number && !(v instanceof Long) ? (Object) ((Number) v).longValue() : v;
        }
        if (this == IntegerType) {
            return v instanceof Number && !(v instanceof Integer) ? (Object) ((Number) v).intValue() : v;
        }
        if (this == BigDecimalType) {
            if (v instanceof BigDecimal || !(v instanceof Number)) {
                return v;
            }
            if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                return Double.isNaN(d) || Double.isInfinite(d) ? v : BigDecimal.valueOf(d);
            }
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (this == DoubleType) {
            return v instanceof Number && !(v instanceof Double) ? (Object) ((Number) v).doubleValue() : v;
        }
        return v;
    }
}
