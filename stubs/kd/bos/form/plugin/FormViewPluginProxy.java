// Stand-in for the platform: holds the plugins of one view and fires an event on each of them in turn.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugins = new ArrayList<>();

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }

    /** Fires the event on each plugin, those a plugin adds meanwhile included. */
    public void fire(Consumer<IFormPlugin> event) {
        for (int i = 0; i < plugins.size(); i++) {
            event.accept(plugins.get(i));
        }
    }

    /** Fires the event on each plugin of the type. */
    public <T> void fire(Class<T> type, Consumer<T> event) {
        fire(p -> {
            if (type.isInstance(p)) {
                event.accept(type.cast(p));
            }
        });
    }
}
