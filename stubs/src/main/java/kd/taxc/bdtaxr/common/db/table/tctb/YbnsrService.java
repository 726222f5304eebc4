// Stand-in for the tax base module's declaration main-table queries (tcvat_nsrxx: org, type, skssqq, skssqz ... and the
// multi-table declaration mains).
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    public static final String MAIN = "tcvat_nsrxx";

    public static DynamicObject queryYbnsr(String id) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MAIN);
    }

    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, Map<String, Object> extra) {
        return queryYbnsr(orgId, type, startDate, endDate, 0, extra);
    }

    // The declaration of the organisation and template for the period shifted by offset periods (-1: the period before).
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, int offset, Map<String, Object> extra) {
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        if (offset != 0) {
            int months = DateUtils.getMonthDiff(start, end) * offset;
            start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(start, months));
            end = DateUtils.getLastDateOfMonth(DateUtils.addMonth(end, months));
        }
        List<QFilter> filters = base(orgId, type, extra);
        filters.add(new QFilter("skssqq", "=", start));
        filters.add(new QFilter("skssqz", "=", end));
        return loadFirst(MAIN, filters);
    }

    // The declaration of the organisation and template lying inside the date range.
    public static DynamicObject queryYbnsrDateRange(String orgId, String type, String startDate, String endDate, int offset, Map<String, Object> extra) {
        List<QFilter> filters = base(orgId, type, extra);
        filters.add(new QFilter("skssqq", ">=", DateUtils.stringToDate(startDate)));
        filters.add(new QFilter("skssqz", "<=", DateUtils.stringToDate(endDate)));
        return loadFirst(MAIN, filters);
    }

    private static List<QFilter> base(String orgId, String type, Map<String, Object> extra) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.valueOf(orgId)));
        filters.add(new QFilter("type", "=", type));
        if (extra != null) {
            extra.forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
        }
        return filters;
    }

    private static DynamicObject loadFirst(String entity, List<QFilter> filters) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filters.toArray(new QFilter[0]));
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), entity);
    }

    // Declarations (id, org, type, skssqq, skssqz, declarestatus, billstatus) of the organisations, template and period.
    public static DynamicObjectCollection queryZzsSbb(List<String> orgIds, String type, String startDate, String endDate) {
        List<Long> orgs = new ArrayList<>();
        orgIds.forEach(o -> orgs.add(Long.valueOf(o)));
        return QueryServiceHelper.query(MAIN, "id, org, type, skssqq, skssqz, declarestatus, billstatus", new QFilter[]{
                new QFilter("org", "in", orgs), new QFilter("type", "=", type),
                new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)), new QFilter("skssqz", "=", DateUtils.stringToDate(endDate))});
    }

    // Whether every organisation has a declaration of one of the templates for the period.
    public static boolean isExistsSbbs(List<String> orgIds, List<String> types, String taxLimit, String startDate, String endDate) {
        for (String orgId : orgIds) {
            boolean found = QueryServiceHelper.exists(MAIN, new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)),
                    new QFilter("type", "in", types), new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)),
                    new QFilter("skssqz", "=", DateUtils.stringToDate(endDate))});
            if (!found) {
                return false;
            }
        }
        return true;
    }

    // The multi-table declaration main of the organisation, type and period, narrowed by the extra condition.
    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String type, String startDate, String endDate, QFilter extra) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)));
        if (extra != null) {
            filters.add(extra);
        }
        return loadFirst(mainTable, filters);
    }
}
