/*
 * Looks up a prepayment declaration bill, with its sbbid and declare status, by its declaration
 * serial number. A null serial number returns null without running a query.
 */
package kd.taxc.tcvat.business.dao.prepay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴申报单（tcvat_prepay_declare_bill）
 */
public class PrepayDeclareDao {

    public DynamicObject queryPerpayDeclareByDeclareSerialno(String declareSerialno) {
        if (declareSerialno == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "id,sbbid,declareserialno,declarestatus",
                new QFilter[]{new QFilter("declareserialno", "=", declareSerialno)});
    }
}
