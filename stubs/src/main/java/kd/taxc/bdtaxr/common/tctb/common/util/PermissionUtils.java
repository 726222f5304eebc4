// Stand-in for the tax base module's permission helper: the current user's permitted organisations, from the permission service.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {

    // Permission item "view" of the platform.
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNum, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        return getAllPermOrgs(appId == null ? "tcvat" : appId, view.getEntityId(), VIEW_PERM_ITEM);
    }

    // The login organisation when permitted, else the first permitted tax organisation.
    public static Long getDefaultOrgId() {
        long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult result = getAllPermOrgs("tcvat", null, VIEW_PERM_ITEM);
        List<Long> orgs = OrgCheckUtil.hasPermOrgList(result);
        if (orgs.contains(orgId) || (result.hasAllOrgPerm() && orgs.isEmpty())) {
            return orgId;
        }
        return orgs.isEmpty() ? null : orgs.get(0);
    }

    // Grants the download of a temporary file; files are served without a permission cache here.
    public static void putTempFilePermissionCache(String url, String appId, String entityNum, String permItemId) {
    }
}
