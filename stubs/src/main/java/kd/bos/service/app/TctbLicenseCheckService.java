// Stand-in for the tax base app's (tctb) licence check service: no licence is installed here, so every check is refused.
package kd.bos.service.app;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TctbLicenseCheckService {

    /** code "true" with status "C" means the organisation has no valid licence for the app. */
    public Map<String, String> check(Object orgId, String appId) {
        Map<String, String> map = new HashMap<>();
        map.put("code", "true");
        map.put("status", "C");
        map.put("failInfo", String.format(ResManager.loadKDString("组织%1$s未激活应用%2$s的税务云许可。",
                "TctbLicenseCheckService_0", "taxc-tctb"), orgId, appId));
        return map;
    }
}
