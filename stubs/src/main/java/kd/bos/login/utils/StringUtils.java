// Stand-in for the platform's kd.bos.login.utils.StringUtils.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
