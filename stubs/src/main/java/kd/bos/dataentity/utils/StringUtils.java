// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Null-safe substring with both bounds clipped to the string. */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int n = s.length();
        int b = Math.min(n, start);
        int e = Math.min(n, end);
        return b >= e ? "" : s.substring(b, e);
    }
}
