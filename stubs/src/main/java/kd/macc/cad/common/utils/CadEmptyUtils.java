// Stand-in for the sibling module's kd.macc.cad.common.utils.CadEmptyUtils (emptiness tests used across the module).
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CadEmptyUtils {

    /**
     * True for null, a number equal to 0, a blank string or "0" (the text of an empty reference id, as the
     * callers read it: e.g. a "material@auxpty" part or a cost-centre column read with getString), an empty
     * collection, map or array.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() || "0".equals(s);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0d;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }

    /** Null-safe equality. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
