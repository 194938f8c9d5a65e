// Stand-in for the platform's kd.bos.algox.RowX (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.algo.Expr;

/** A mutable positional row of a DataSetX; equality is identity (it is used as a map key and changed later). */
public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        return Expr.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Expr.toInteger(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Expr.toBigDecimal(values[index]);
    }

    public String getString(int index) {
        return Expr.toStr(values[index]);
    }

    /** Null reads as false (callers unbox the result). */
    public Boolean getBoolean(int index) {
        return Boolean.TRUE.equals(Expr.toBool(values[index]));
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    /** The backing array. */
    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }
}
