// Stand-in for the platform's kd.bos.algo.Row (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** A read-only row of a DataSet, read by field name (case-insensitive) or by index. */
public interface Row {
    Object get(int index);

    Object get(String name);

    default Long getLong(String name) {
        return Expr.toLong(get(name));
    }

    default Long getLong(int index) {
        return Expr.toLong(get(index));
    }

    default Integer getInteger(String name) {
        return Expr.toInteger(get(name));
    }

    default BigDecimal getBigDecimal(String name) {
        return Expr.toBigDecimal(get(name));
    }

    default String getString(String name) {
        return Expr.toStr(get(name));
    }

    /** Null reads as false (callers unbox the result). */
    default Boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Expr.toBool(get(name)));
    }

    default Date getDate(String name) {
        return Expr.toDate(get(name));
    }
}
