// Stand-in internals (no platform counterpart): metadata of one field of the in-memory store; see MetaReader.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A field: name, type (string, long, int, decimal, date, boolean, ref), reference target, column. */
public final class FieldMeta {
    public final String name;
    public final String type;
    /** Target entity key of a reference, else null. */
    public final String ref;
    public final String column;
    public final EntityMeta owner;

    FieldMeta(String name, String spec, String column, EntityMeta owner) {
        this.name = name;
        this.owner = owner;
        String s = spec.trim();
        if (s.startsWith("ref")) {
            this.type = "ref";
            this.ref = s.length() > 4 ? s.substring(4).trim() : null;
        } else {
            this.type = s.toLowerCase();
            this.ref = null;
        }
        if (column != null) {
            this.column = column;
        } else if ("id".equals(name)) {
            this.column = owner.pkColumn();
        } else {
            this.column = "f" + name.toLowerCase() + ("ref".equals(type) ? "id" : "");
        }
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    /** The value a new row holds. */
    public Object defaultValue() {
        switch (type) {
            case "long":
            case "ref":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "string":
                return "";
            default:
                return null;
        }
    }

    /** Converts a value to this field's Java type (Long, Integer, BigDecimal, String, Date, Boolean; a reference: its id). */
    public Object coerce(Object v) {
        return coerce(type, v);
    }

    public static Object coerce(String type, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject && !"string".equals(type)) {
            v = ((DynamicObject) v).getPkValue();
            if (v == null) {
                return null;
            }
        }
        try {
            switch (type) {
                case "long":
                case "ref":
                    if (v instanceof Number) {
                        return ((Number) v).longValue();
                    }
                    if (v instanceof Boolean) {
                        return ((Boolean) v) ? 1L : 0L;
                    }
                    String ls = v.toString().trim();
                    return ls.isEmpty() ? ("ref".equals(type) ? null : 0L) : Long.valueOf(new BigDecimal(ls).longValue());
                case "int":
                    if (v instanceof Number) {
                        return ((Number) v).intValue();
                    }
                    if (v instanceof Boolean) {
                        return ((Boolean) v) ? 1 : 0;
                    }
                    return Integer.valueOf(new BigDecimal(v.toString().trim()).intValue());
                case "decimal":
                    if (v instanceof BigDecimal) {
                        return v;
                    }
                    if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
                        return BigDecimal.valueOf(((Number) v).longValue());
                    }
                    return new BigDecimal(v.toString().trim());
                case "boolean":
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue() != 0;
                    }
                    String bs = v.toString().trim();
                    return "1".equals(bs) || "true".equalsIgnoreCase(bs);
                case "date":
                    if (v instanceof Date) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return new Date(((Number) v).longValue());
                    }
                    String ds = v.toString().trim();
                    if (ds.isEmpty()) {
                        return null;
                    }
                    return new SimpleDateFormat(ds.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(ds);
                case "string":
                    if (v instanceof DynamicObject) {
                        return String.valueOf(((DynamicObject) v).getPkValue());
                    }
                    if (v instanceof Boolean) {
                        return ((Boolean) v) ? "1" : "0";
                    }
                    if (v instanceof BigDecimal) {
                        return ((BigDecimal) v).toPlainString();
                    }
                    return v.toString();
                default:
                    return v;
            }
        } catch (Exception e) {
            return v;
        }
    }
}
