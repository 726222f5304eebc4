/*
 * Sets the status field on one record of the entity named by entryid. The first overload finds the
 * record by org, a month period and draft purpose; the second by org with exact start and end
 * dates. Each overload queries only the id, loads the full object, sets status and saves it. Both
 * return true whether or not a record was found.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class StatusService {
    public static boolean updateStatus(String orgid, String taxperiod,String status,String entryid,String draftpurpose) {
        DynamicObject dispatchorder = null;
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgid));
        // Despite the names, both bounds come from the given month: "yyyy-MM" parses to its first
        // day, and getLastDateOfMonth gives its last, forming an inclusive reportperiod range.
        Date lastMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        Date lastMonthFirstDay = DateUtils.stringToDate(taxperiod,"yyyy-MM");
        QFilter q2 = new QFilter("reportperiod", ">=", lastMonthFirstDay).and(new QFilter("reportperiod", "<=", lastMonthLastDay));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", draftpurpose);
        // queryOne yields one match; if several records fit, only that one is updated.
        DynamicObject dobj = QueryServiceHelper.queryOne(entryid, "id", new QFilter[]{q1, q2, draftPurposeFilter});
        if (dobj != null) {
            String fid = String.valueOf(dobj.getLong("id"));
            dispatchorder = BusinessDataServiceHelper.loadSingle(fid,entryid);
            dispatchorder.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{dispatchorder});
        }
        return true;
    }

    public static boolean updateStatus(String orgid, Date startdate, Date enddate,String status,String entryid ) {
        DynamicObject dispatchorder = null;
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgid));
        // Both dates must match exactly; a record with any other range is not found.
        QFilter q2 = new QFilter("startdate", "=", startdate).and(new QFilter("enddate", "=", enddate));
        DynamicObject dobj = QueryServiceHelper.queryOne(entryid, "id", new QFilter[]{q1, q2});
        if (dobj != null) {
            String fid = String.valueOf(dobj.getLong("id"));
            dispatchorder = BusinessDataServiceHelper.loadSingle(fid,entryid);
            dispatchorder.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{dispatchorder});
        }
        return true;
    }
}
