/*
 * Tailors a detail query to the entity named by the entry custom parameter: it narrows the
 * caller's QFilter by a type value and chooses the columns to select. The results of and are not
 * reassigned, so the added conditions reach the caller only through the QFilter object it passed
 * in. When no branch sets a field list, the caller's own selectFields is returned unchanged.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Map;
import java.util.Objects;

import kd.bos.orm.query.QFilter;

public class AccountingDetailFormService {

    // 累计确认收入明细
    private static final String INCOME_DETAIL_ENTITY = "tcvat_accdetail_income";
    // 待抵扣进项税额明细
    private static final String WAIT_DEDUCTION_DETAIL_ENTITY = "tcvat_wait_deduction_det";
    public String buildQueryParam(Map<String, Object> customParams, QFilter qFilter,String  selectFields) {
        if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))) {
            qFilter.and("type","=",customParams.get("type"));
            // Income details filter on the type parameter and select skssqq together with the
            // amount and condition columns.
            selectFields = "skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,taxrate,taxamount,exrate,conditionjson,differenceinvoice";
        }
        if ("tcvat_income_invoice".equals(customParams.get("entry"))) {
            qFilter.and("type","=",customParams.get("type"));
            selectFields = "taxperiod,table,amountfield,datatype,datadirection,fetchamount,invoiceamount,filtercondition,absolute,taxrate,taxamount,conditionjson,differenceinvoice";
        }
        if (Objects.equals("tcvat_hz_accdetail_diff", customParams.get("entry"))) {
            // The summary difference entity selects startdate under the alias skssqq, so the
            // result has the same column name as the income details.
            selectFields = "startdate as skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
        }
        if (Objects.equals(WAIT_DEDUCTION_DETAIL_ENTITY, customParams.get("entry"))) {
            Object o = customParams.get("fieldName");
            // A missing fieldName becomes the string "null", which matches no branch, so no type
            // filter is added; only count, amount and taxamount add one.
            String fieldName = String.valueOf(o);
            if ("count".equals(fieldName)) {
                qFilter.and("type","=","count");
            }else if("amount".equals(fieldName)){
                qFilter.and("type","=","amount");
            }else if("taxamount".equals(fieldName)){
                qFilter.and("type","=","taxamount");
            }
        }
        // Here the type filter is added only when fieldName is present, and its value is used
        // directly.
        if (Objects.equals("tcvat_accdetail_diff", customParams.get("entry"))&&customParams.get("fieldName")!=null) {
            qFilter.and("type", "=", customParams.get("fieldName"));
        }
        return selectFields;
    }

}
