/*
 * Reads agricultural product deduction standards. It returns either one row matching the caller's
 * filters, or whether any standard exists with a filled cpmc or hyncpmc field.
 */
package kd.taxc.tcvat.business.dao.ncp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 农产品扣除标准（tcvat_ncpkc_standard）
 */
public class NcpkcStandardDao {

    private static final String ENTITY = "tcvat_ncpkc_standard";
    private static final String FIELDS = "id,useorg,taxoffice,ncphdkcff,cpmc,hyncpmc,unit,startdate,enddate";

    public DynamicObject queryOneNcpkcStandardData(QFilter[] filters) {
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, filters);
    }

    /**
     * 是否已维护带特定农产品名称的扣除标准
     */
    public boolean existsProductName(QFilter[] filters) {
        return existsWith("cpmc", filters);
    }

    /**
     * 是否已维护带行业适用产品名称的扣除标准
     */
    public boolean existsHyncpName(QFilter[] filters) {
        return existsWith("hyncpmc", filters);
    }

    private boolean existsWith(String field, QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        // The checked field must be neither null nor 0.
        list.add(QFilter.isNotNull(field).and(new QFilter(field, "!=", 0L)));
        if (filters != null) {
            // Only caller filters whose property name begins with the checked field are kept.
            // Filters on other fields take no part in the existence check, and null entries or a
            // null array are skipped.
            Arrays.stream(filters).filter(f -> f != null && f.getProperty() != null && f.getProperty().startsWith(field))
                    .forEach(list::add);
        }
        return QueryServiceHelper.exists(ENTITY, list.toArray(new QFilter[0]));
    }
}
