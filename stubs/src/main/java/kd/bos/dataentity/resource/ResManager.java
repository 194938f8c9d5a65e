// Stand-in for the platform's kd.bos.dataentity.resource.ResManager (localized texts; here the given text itself).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resKey, String project) {
        return text;
    }

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return text;
    }
}
