// Stand-in for the default provision bill field plugin: starts the bill's field map from the draft's id and entity.
package kd.taxc.bdtaxr.business.subplugin.provision.impl;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.subplugin.provision.IProvisionFieldSubPlugin;
import kd.taxc.bdtaxr.business.subplugin.provision.args.ProvisionFieldBeforeArgs;

public class DefaultProvisionFieldSubPlugin implements IProvisionFieldSubPlugin {

    @Override
    public Map<String, Object> beforeSave(ProvisionFieldBeforeArgs args) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("sourceid", args.getId());
        map.put("sourceentity", args.getDraftEntity());
        return map;
    }
}
