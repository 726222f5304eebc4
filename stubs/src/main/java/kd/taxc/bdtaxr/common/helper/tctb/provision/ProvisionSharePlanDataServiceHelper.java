// Stand-in for the tax base module's provision plan helper: enabled provision plans (itp_proviston_plan) of a tax
// category whose org entries hold one of the orgs.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionSharePlanDataServiceHelper {

    private static final String FIELDS = "id,number,name,taxtype,taxsystem,startdate,enddate,ruleentity.rule.cycle";

    private static QFilter base(List<Long> orgIds, Long categoryId) {
        return new QFilter("taxtype", "=", categoryId).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("orgentity.org", "in", orgIds));
    }

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId) {
        return ok(QueryServiceHelper.query("itp_proviston_plan", FIELDS, new QFilter[]{base(orgIds, categoryId)}));
    }

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Object taxSystem, Date startDate, Date endDate) {
        QFilter filter = base(orgIds, categoryId).and(new QFilter("taxsystem", "=", taxSystem))
                .and(new QFilter("startdate", "<=", endDate))
                .and(new QFilter("enddate", ">=", startDate).or(new QFilter("enddate", "is null", null)));
        return ok(QueryServiceHelper.query("itp_proviston_plan", FIELDS, new QFilter[]{filter}));
    }

    private static <T> TaxResult<T> ok(T data) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}
