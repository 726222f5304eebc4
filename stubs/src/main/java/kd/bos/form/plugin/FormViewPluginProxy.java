// Stand-in for the platform's FormViewPluginProxy: the plugins of a view, in their order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public void registerPlugin(IFormPlugin plugin) {
        plugIns.add(plugin);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
