// Stand-in for the platform's PluginProxy: the extensions registered for an extension point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/** They come from the records of bos_extplugin (extpoint, classname); none are registered by default. */
public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (DynamicObject reg : Query.load("bos_extplugin", new QFilter("extpoint", "=", extPoint).toArray(), null)) {
            try {
                proxy.plugins.add(type.cast(Class.forName(reg.getString("classname")).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create extension " + reg.getString("classname"), e);
            }
        }
        return proxy;
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls each extension; the results that are not null, in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            R r = call.apply(plugin);
            if (r != null) {
                results.add(r);
            }
        }
        return results;
    }
}
