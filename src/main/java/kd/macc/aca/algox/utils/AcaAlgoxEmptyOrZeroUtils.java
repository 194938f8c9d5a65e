/*
 * Null-safe emptiness checks for ids, strings, collections and maps, used as guards before
 * queries.
 */
package kd.macc.aca.algox.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness tests where an id of 0 counts as empty.
 */
public class AcaAlgoxEmptyOrZeroUtils {

    private AcaAlgoxEmptyOrZeroUtils() {
    }

    /** null or 0 */
    public static boolean isEmpty(Long value) {
        return value == null || value.longValue() == 0L;
    }

    /** null, empty or only blanks */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True for null or a collection with no elements; a collection holding only nulls or zeros is
     * not empty.
     */
    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }
}
