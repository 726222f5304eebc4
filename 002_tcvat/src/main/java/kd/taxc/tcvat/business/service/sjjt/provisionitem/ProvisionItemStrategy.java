/*
 * Sums two amount columns over the detail rows of one draft. The draft bill is looked up by mainid
 * to get its sbbid, and the detail bill's rows with that sbbid and any of the given ewblxh codes
 * are then added up. Subclasses implement calculateTotalTax(long) and can delegate to the
 * protected helper with their own bill names and codes.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计提预提项金额策略
 */
public abstract class ProvisionItemStrategy {

    public abstract BigDecimal calculateTotalTax(long mainid);

    protected BigDecimal calculateTotalTax(long mainid, String dgBillName, String ZlbBillName, List<String> ewblxh) {
        BigDecimal result = BigDecimal.ZERO;
        DynamicObject draftObject = QueryServiceHelper.queryOne(dgBillName, "sbbid", new QFilter[]{new QFilter("mainid", "=", mainid)});
        if (draftObject != null) {
            String sbbid = draftObject.getString("sbbid");
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            QFilter ewbxhFilter = new QFilter("ewblxh", "in", ewblxh);
            DynamicObjectCollection zlbObject = QueryServiceHelper.query(ZlbBillName, "ybxm,jzjtxm", new QFilter[]{sbbidFilter, ewbxhFilter});
            if (zlbObject != null && zlbObject.size() > 0) {
                for (DynamicObject dynamicObject : zlbObject) {
                    result = result.add(dynamicObject.getBigDecimal("ybxm"));
                    result = result.add(dynamicObject.getBigDecimal("jzjtxm"));
                }
            }
        }
        // Stays zero when no draft matches mainid or no detail rows match.
        return result;
    }
}
