// Stand-in for the platform's extension-point proxy: calls the default plugin of an extension point or the extensions registered for it ("extplugin.<point>" in the app registry).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.AppRegistry;

public class PluginProxy<T> {

    private final T defaultPlugin;
    private final List<T> extensions = new ArrayList<>();

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>(defaultPlugin);
        for (String className : AppRegistry.list("extplugin." + extPointName)) {
            proxy.extensions.add(type.cast(AppRegistry.newInstance(className)));
        }
        return proxy;
    }

    /** Only the registered extensions; the default plugin is not called. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        extensions.forEach(p -> results.add(call.apply(p)));
        return results;
    }

    /** The extensions when there are any, otherwise the default plugin. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        if (extensions.isEmpty()) {
            List<R> results = new ArrayList<>();
            results.add(call.apply(defaultPlugin));
            return results;
        }
        return callReplace(call);
    }

    /** The default plugin, then every extension. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        extensions.forEach(p -> results.add(call.apply(p)));
        return results;
    }
}
