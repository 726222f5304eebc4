// Stand-in for the tax base module's organisation checks: tax main cards (tctb_tax_main), tax organisations and the
// user's permissions decide the data checks; the licence part always refuses (no licence is held).
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

public class OrgCheckUtil {

    private static final String TAX_MAIN = "tctb_tax_main";
    private static final long ZZS_TAX_TYPE = 1L;

    static boolean isCategory(DynamicObject entry, String category) {
        DynamicObject taxType = entry.getDynamicObject("taxtype");
        if (taxType == null) {
            return false;
        }
        return "zzs".equals(category) ? taxType.getLong("id") == ZZS_TAX_TYPE : category.equals(taxType.getString("number"));
    }

    static DynamicObject loadTaxMain(long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(TAX_MAIN, "id", new QFilter[]{new QFilter("orgid", "=", orgId),
                new QFilter("enable", "=", "1")});
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), TAX_MAIN);
    }

    static DynamicObject categoryEntry(DynamicObject taxMain, String category, Date start, Date end) {
        if (taxMain == null) {
            return null;
        }
        for (DynamicObject entry : taxMain.getDynamicObjectCollection("categoryentryentity")) {
            if (!isCategory(entry, category)) {
                continue;
            }
            Date from = entry.getDate("startdate");
            Date to = entry.getDate("enddate");
            if ((start == null || from == null || !from.after(start)) && (end == null || to == null || !to.before(end))) {
                return entry;
            }
        }
        return null;
    }

    // Permitted organisations as a list (all organisations when the user has every organisation).
    public static List<Long> hasPermOrgList(HasPermOrgResult result) {
        return new ArrayList<>(result.getHasPermOrgs());
    }

    // The login organisation when permitted, else the first permitted one; it becomes the form's "org".
    public static Long setDefaultOrg(IFormView view, Long org, List<Long> permOrgs) {
        Long chosen = permOrgs.contains(org) ? org : (permOrgs.isEmpty() ? null : permOrgs.get(0));
        if (chosen != null) {
            view.getModel().setValue("org", chosen);
        }
        return chosen;
    }

    public static Long setDefaultOrg(IFormView view, Long org, DynamicObjectCollection orgs) {
        List<Long> ids = new ArrayList<>();
        orgs.forEach(o -> ids.add(o.getLong("id")));
        return setDefaultOrg(view, org, ids);
    }

    // First permitted usable tax organisation.
    public static String findTaxOrg(IFormView view, IPageCache pageCache) {
        DynamicObjectCollection orgs = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true);
        return orgs.isEmpty() ? null : orgs.get(0).getString("id");
    }

    // True (and a message) when the user has no permission on the organisation.
    public static boolean orgAuth(String orgId, IFormView view, DynamicObjectCollection org) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(view);
        if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(Long.valueOf(orgId))) {
            return false;
        }
        String name = org == null || org.isEmpty() ? orgId : org.get(0).getString("name");
        view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。",
                "OrgCheckUtil_0", "taxc-bdtaxr-common"), name));
        return true;
    }

    // True (and a message when asked) when the tax organisation is missing or not usable.
    public static boolean orgEnable(IFormView view, DynamicObjectCollection org, boolean showMessage) {
        if (org != null && !org.isEmpty() && "1".equals(org.get(0).getString("status"))) {
            return false;
        }
        if (showMessage) {
            view.showErrorNotification(ResManager.loadKDString("请维护“税务组织状态”=“可用”的税务组织。", "OrgCheckUtil_1", "taxc-bdtaxr-common"));
        }
        return true;
    }

    // True (and a message when asked) when the organisation has no enabled tax main card of the category.
    public static boolean taxCategoryEnable(String orgId, IFormView view, String appId, String category, boolean showMessage) {
        DynamicObject entry = categoryEntry(loadTaxMain(Long.parseLong(orgId)), category, null, null);
        boolean disabled = entry == null || !"1".equals(entry.getString("enable"));
        if (disabled && showMessage) {
            view.showErrorNotification(ResManager.loadKDString("未找到启用了该税种卡片的税务组织。", "OrgCheckUtil_2", "taxc-bdtaxr-common"));
        }
        return disabled;
    }

    // The data checks: usable tax organisation, permission, enabled tax card of the category. True when one fails.
    public static Boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String category) {
        if (orgId == null || orgId.isEmpty()) {
            return Boolean.TRUE;
        }
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        if (orgEnable(view, org, true) || orgAuth(orgId, view, org)) {
            return Boolean.TRUE;
        }
        return taxCategoryEnable(orgId, view, appId, category, true);
    }

    // Full check of an organisation for an app: the data checks, then the licence, which is never held.
    // True means the check failed.
    public static boolean check(IFormView view, String orgId, String appId, String category) {
        if (withoutLicenseCheck(view, orgId, appId, category)) {
            return true;
        }
        view.showErrorNotification(String.format(ResManager.loadKDString("组织“%s”未获得应用许可。", "OrgCheckUtil_3",
                "taxc-bdtaxr-common"), OrgUtils.getOrgNameById(orgId)));
        return true;
    }

    // Licence of the draft service group: never held. True means refused (always).
    public static boolean draftLicenseCheck(IFormView view, String orgId, String group, String category) {
        view.showErrorNotification(ResManager.loadKDString("未获得底稿服务许可。", "OrgCheckUtil_4", "taxc-bdtaxr-common"));
        return true;
    }

    // The additional-taxes card entry (fjsf) of the organisation's tax main card.
    public static DynamicObject getFJSFCategory(long orgId) {
        return categoryEntry(loadTaxMain(orgId), "fjsf", null, null);
    }

    // The organisation's tax information for the period: tax main card with an enabled VAT card in force, of the
    // organisation itself or, for an accounting organisation, of the tax organisation it is related to then.
    public static DynamicObject getTaxOrgInfo(Long orgId, Date start, Date end) {
        DynamicObject taxMain = loadTaxMain(orgId);
        if (taxMain == null) {
            List<Long> taxOrgs = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(orgId, start);
            taxMain = taxOrgs.isEmpty() ? null : loadTaxMain(taxOrgs.get(0));
        }
        DynamicObject entry = categoryEntry(taxMain, "zzs", start, end);
        if (entry == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(TAX_MAIN, "id, orgid.id as taxorg, orgid.name as name, taxorg.taxpayer as taxpayer, "
                + "taxorg.unifiedsocialcode as unifiedsocialcode", new QFilter[]{new QFilter("id", "=", taxMain.get("id"))});
    }

    // The VAT card entry (taxpayertype, deadline ...) in force over the period; its parent is the tax main card.
    public static DynamicObject getTaxOrgNsrxx(Long orgId, Date start, Date end, String appId) {
        return categoryEntry(loadTaxMain(orgId), "zzs", start, end);
    }
}
