/*
 * Reads rows of the VAT declaration report entity with one fixed field list: either the single row
 * matching caller filters, or all rows whose id is in a given list.
 */
package kd.taxc.tcvat.business.dao.declare;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 增值税申报表（tcvat_nsrxx）查询
 */
public class DeclareReportDao {

    private static final String ENTITY = "tcvat_nsrxx";
    private static final String FIELDS = "id,billno,org,type,skssqq,skssqz,billstatus,declarestatus,paystatus,riskcontent";

    public DynamicObject queryOneDeclareReport(List<QFilter> filterList) {
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, filterList.toArray(new QFilter[0]));
    }

    /**
     * The sbbid values are matched against the report's own id field, so the list holds report
     * ids.
     */
    public DynamicObjectCollection queryDeclareReportBySbbid(List<Long> sbbids) {
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", sbbids)});
    }
}
