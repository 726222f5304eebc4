/*
 * Finds an organisation's declaration report whose period matches given start and end dates
 * exactly. The type is set by a caller-given condition, or matches any type beginning with "zzs".
 * It also builds the localized message that lists the allowed tax period lengths.
 */
package kd.taxc.tcvat.business.service.declare;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报表编辑：查询组织属期内的申报表、申报期限提示
 */
public class TaxDeclareEditService {

    private static final String NSRXX = "tcvat_nsrxx";
    private static final String FIELDS = "id,billno,org,type,skssqq,skssqz,billstatus,declarestatus";

    private TaxDeclareEditService() {
    }

    /**
     * 组织在属期内某类申报表
     */
    public static DynamicObject queryNsrxx(String orgId, String startdate, String enddate, QFilter typeFilter) {
        // orgId must be a numeric string, and the date strings are parsed by
        // DateUtils.stringToDate. Both ends must match exactly, so a report covering a wider range
        // is not found.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate(enddate)));
        // A null typeFilter means any report type.
        return QueryServiceHelper.queryOne(NSRXX, FIELDS, typeFilter == null ? new QFilter[]{filter} : new QFilter[]{filter, typeFilter});
    }

    /**
     * 组织在属期内的增值税申报表（一般纳税人、小规模及汇总纳税各类型）
     */
    public static DynamicObject queryZzsNsrxx(String orgId, Date startDate, Date endDate) {
        // The "like" condition with "zzs%" matches every type code beginning with zzs, such as
        // zzsybnsr.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate))
                .and(new QFilter("type", "like", "zzs%"));
        return QueryServiceHelper.queryOne(NSRXX, FIELDS, new QFilter[]{filter});
    }

    /**
     * 税款所属期不符合纳税期限时的提示，列出组织可选的纳税期限
     */
    public static String buildErrorMsg(String[] taxLimits) {
        // LinkedHashSet drops repeated limits but keeps first-seen order. For example, month,
        // season, month gives the month label then the season label, joined by "/". Unrecognized
        // codes appear as given.
        Set<String> names = new LinkedHashSet<>();
        for (String taxLimit : taxLimits) {
            if ("month".equals(taxLimit)) {
                names.add(ResManager.loadKDString("按月", "TaxDeclareEditService_0", "taxc-tcvat", new Object[0]));
            } else if ("season".equals(taxLimit)) {
                names.add(ResManager.loadKDString("按季", "TaxDeclareEditService_1", "taxc-tcvat", new Object[0]));
            } else if ("year".equals(taxLimit)) {
                names.add(ResManager.loadKDString("按年", "TaxDeclareEditService_2", "taxc-tcvat", new Object[0]));
            } else {
                names.add(taxLimit);
            }
        }
        return String.format(ResManager.loadKDString("税款所属期须符合纳税期限（%s），请重新选择。", "TaxDeclareEditService_3", "taxc-tcvat", new Object[0]),
                String.join("/", names));
    }
}
