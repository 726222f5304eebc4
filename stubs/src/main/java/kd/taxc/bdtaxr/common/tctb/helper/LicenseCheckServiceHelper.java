// Stand-in for the tax base module's licence check: no licence is held, so every check refuses
// (check() answers TRUE = "not licensed", the result of checkTxftPerformGroup holds no licence).
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseCheckServiceHelper {

    // The second argument is the calling view (a message is shown there) or a user id.
    public static Boolean check(Object orgId, Object viewOrUser, String appId) {
        if (viewOrUser instanceof IFormView) {
            ((IFormView) viewOrUser).showErrorNotification(ResManager.loadKDString("当前组织未获得应用许可。", "LicenseCheckServiceHelper_0", "taxc-bdtaxr-common"));
        }
        return Boolean.TRUE;
    }

    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        return new LicenseCheckResult(String.format(ResManager.loadKDString("未获得服务组“%s”的许可。", "LicenseCheckServiceHelper_1", "taxc-bdtaxr-common"), group));
    }
}
