// Stand-in for the platform's kd.bos.extplugin.PluginProxy (calls the extension plug-ins configured for a key; none are configured here).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** Finds the plug-ins registered for extKey: no plug-in is configured, so the list is empty. */
    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extKey, Object filter) {
        return new PluginProxy<T>(new ArrayList<T>());
    }

    public List<T> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** Calls the action on every plug-in. */
    public void callReplace(Consumer<T> action) {
        for (T plugin : plugins) {
            action.accept(plugin);
        }
    }
}
