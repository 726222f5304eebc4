/*
 * Fetches the invoice detail rows behind one summary tax-account serial number. Rows are sorted by
 * suborg and then startdate, so the rows of one suborg stay together in period order.
 */
package kd.taxc.tcvat.business.dao.draft;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 汇总纳税收入-发票取数明细
 */
public class TcvatHzIncomeInvoiceDao {

    public DynamicObjectCollection queryBySerialno(Object taxaccountserialno) {
        return QueryServiceHelper.query(DraftConstant.YBHZ_HZ_INVOICE_DETAIL,
                "id,startdate,enddate,suborg,invoiceamount,table,taxrate,taxamount,filtercondition,conditionjson,differenceinvoice",
                new QFilter[]{new QFilter("taxaccountserialno", "=", taxaccountserialno)}, "suborg,startdate");
    }
}
