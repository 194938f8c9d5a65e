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

    /** Null-safe substring; a start past the end gives "". */
    public static String substring(String s, int start) {
        return substring(s, start, s == null ? 0 : s.length());
    }

    /** Null-safe substring with both bounds clipped to the string (negative bounds count from the end). */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int n = s.length();
        int b = Math.max(0, Math.min(n, start < 0 ? n + start : start));
        int e = Math.max(0, Math.min(n, end < 0 ? n + end : end));
        return b >= e ? "" : s.substring(b, e);
    }
}
