// Stand-in for the tax base module's extension point that fills extra fields of a provision bill before saving.
package kd.taxc.bdtaxr.business.subplugin.provision;

import java.util.Map;

import kd.taxc.bdtaxr.business.subplugin.provision.args.ProvisionFieldBeforeArgs;

public interface IProvisionFieldSubPlugin {

    Map<String, Object> beforeSave(ProvisionFieldBeforeArgs args);
}
