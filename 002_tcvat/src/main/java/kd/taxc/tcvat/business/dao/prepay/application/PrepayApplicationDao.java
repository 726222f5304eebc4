/*
 * Reads prepayment applications: the deduction invoice entries of one bill found by bill number,
 * or only the id of the bill that has a given declaration number.
 */
package kd.taxc.tcvat.business.dao.prepay.application;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴申请单（tcvat_prepay_application）
 */
public class PrepayApplicationDao {

    private static final String ENTITY = "tcvat_prepay_application";

    /**
     * 申请单的抵扣发票分录（本次抵扣金额）
     */
    public DynamicObjectCollection loadApDeductEntityByBillno(String billno) {
        // Entry fields are aliased to flat names such as dinvoiceid and dcurrentdeduct. Entries
        // without a dinvoiceid are excluded, so every row refers to an invoice.
        return QueryServiceHelper.query(ENTITY,
                "deductentry.id as deductentryid,deductentry.dinvoiceid as dinvoiceid,deductentry.dcurrentdeduct as dcurrentdeduct",
                new QFilter[]{new QFilter("billno", "=", billno), QFilter.isNotNull("deductentry.dinvoiceid")});
    }

    public DynamicObject queryOneIdByDeclarenumber(String declarenumber) {
        return QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("declarenumber", "=", declarenumber)});
    }
}
