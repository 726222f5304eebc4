// Stand-in for the tax base module's draft status helper: the step status of a draft (tctb_draft_main) and the
// declaration of the same org, type and period.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class StatusUtils {

    public static final String DRAFT_ENTITY = "tctb_draft_main";

    public static void updateStatus(String templateType, String orgId, String startDate, String endDate, String status,
                                    String draftPurpose) {
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("templatetype", "=", templateType))
                .and(new QFilter("startdate", "=", DateUtils.stringToDate(startDate)))
                .and(new QFilter("enddate", "=", DateUtils.stringToDate(endDate)));
        if (draftPurpose != null) {
            filter = filter.and(new QFilter("draftpurpose", "=", draftPurpose));
        }
        DynamicObject[] drafts = BusinessDataServiceHelper.load(DRAFT_ENTITY, "id,status", new QFilter[]{filter});
        for (DynamicObject draft : drafts) {
            draft.set("status", status);
        }
        if (drafts.length > 0) {
            SaveServiceHelper.save(drafts);
        }
    }

    public static DynamicObject queryDeclareReport(String templateType, String orgId, String startDate, String endDate) {
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId)).and(new QFilter("type", "=", templateType))
                .and(new QFilter("skssqq", "=", date(startDate)))
                .and(new QFilter("skssqz", "=", date(endDate)));
        return QueryServiceHelper.queryOne("tcvat_zzs_declare_list", "id,billno,billstatus,declarestatus", new QFilter[]{filter});
    }

    // The period dates come as text: "yyyy-MM-dd..." or a date's own text (a draft's date field read as a string).
    private static java.util.Date date(String text) {
        try {
            return DateUtils.stringToDate(text);
        } catch (IllegalArgumentException e) {
            try {
                return new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US).parse(text);
            } catch (java.text.ParseException ex) {
                throw e;
            }
        }
    }
}
