// Stand-in for the platform's kd.bos.extplugin.PluginProxy (calls the extension plug-ins configured for a key; none are configured here).
package kd.bos.extplugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class PluginProxy<T> {

    /** Finds the plug-ins registered for extKey: no plug-in is configured, so there are none. */
    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extKey, Object filter) {
        return new PluginProxy<T>();
    }

    public List<T> getPlugins() {
        return Collections.emptyList();
    }

    /** Calls the action on every plug-in (there are none). */
    public void callReplace(Consumer<T> action) {
    }
}
