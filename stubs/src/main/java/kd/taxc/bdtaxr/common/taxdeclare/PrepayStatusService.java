// Stand-in for the tax base module's prepayment declaration status: read from and cleared in the prepay
// declaration bills (tcvat_prepay_declare_bill) of an org, period, project and serial number.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class PrepayStatusService {

    public static final String ENTITY = "tcvat_prepay_declare_bill";

    private QFilter filter(String orgId, String startDate, String endDate, String projectId, String serialNo) {
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)));
        if (projectId != null && !projectId.isEmpty()) {
            filter = filter.and(new QFilter("prepayproject", "=", Long.parseLong(projectId)));
        }
        if (serialNo != null && !serialNo.isEmpty()) {
            filter = filter.and(new QFilter("declareserialno", "=", serialNo));
        }
        return filter;
    }

    public String getStatus(String orgId, String startDate, String endDate, String projectId, String serialNo) {
        DynamicObject bill = QueryServiceHelper.queryOne(ENTITY, "id,status", new QFilter[]{filter(orgId, startDate, endDate, projectId, serialNo)});
        return bill == null ? "0" : bill.getString("status");
    }

    public void delete(String orgId, String startDate, String endDate, String projectId, String serialNo) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{filter(orgId, startDate, endDate, projectId, serialNo)});
    }
}
