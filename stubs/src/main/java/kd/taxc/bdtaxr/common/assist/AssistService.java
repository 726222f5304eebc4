// Stand-in for the tax base module's policy assist parameters (tpo_tcvat_assist: number, entryentity with fstatus1,
// startdate, enddate, wherejson (condition on the tax main card), fvalue1).
package kd.taxc.bdtaxr.common.assist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AssistService {

    public static final String ENTITY = "tpo_tcvat_assist";

    // Values of the enabled entries of the parameter in force over the period whose condition the organisation meets.
    public static List<String> queryAssistParams(String number, String orgId, String startDate, String endDate) {
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entryentity.fvalue1 as fvalue1, entryentity.wherejson as wherejson, "
                        + "entryentity.startdate as startdate, entryentity.enddate as enddate",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("entryentity.fstatus1", "=", "1")}, "entryentity.seq")) {
            Date from = row.getDate("startdate");
            Date to = row.getDate("enddate");
            if ((from != null && start != null && from.after(start)) || (to != null && end != null && to.before(end))) {
                continue;
            }
            String where = row.getString("wherejson");
            if (where == null || where.isEmpty()
                    || Boolean.TRUE.equals(TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.valueOf(orgId), where).getData())) {
                values.add(row.getString("fvalue1"));
            }
        }
        return values;
    }
}
