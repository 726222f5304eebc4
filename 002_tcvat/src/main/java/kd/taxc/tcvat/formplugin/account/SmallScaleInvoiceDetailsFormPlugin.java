/*
 * Fills a popup grid with the invoice records in tcvat_income_invoice whose taxaccountserialno
 * matches the clicked account row, and formats each tax rate as a whole percent. queryRightList
 * and addCustomParams override parent hooks. addCustomParams also names the invoice entity and the
 * income rule entry for the parent's use.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 * 小规模-销售收入-发票明细
 */
public class SmallScaleInvoiceDetailsFormPlugin extends AbstractEditPopFormPlugin {

    /**
     * 税率百分比展示格式
     */
    private static DecimalFormat format = new DecimalFormat("#%");

    /**
     * Every row shows the caller's taxperiod, not the stored one. When no invoices match, the grid
     * is left untouched.
     */
    @Override
    protected void queryRightList(Map<String, Object> customParams) {
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        IDataModel model = this.getModel();
        DynamicObjectCollection rightList = QueryServiceHelper.query("tcvat_income_invoice",
                "taxperiod,invoiceamount,table,taxrate,taxamount,filtercondition,conditionjson,differenceinvoice",
                new QFilter[]{qFilter});
        if (rightList.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", rightList.size());
            int rowIndex = 0;
            for (DynamicObject obj : rightList) {
                model.setValue("taxperiod", customParams.get("taxperiod"), rowIndex);
                model.setValue("invoiceamount", obj.get("invoiceamount"), rowIndex);
                model.setValue("table", obj.get("table"), rowIndex);
                // A rate of 0.03 shows as "3%". The "#%" pattern rounds to whole percents
                // half-even, so 0.015 shows as "2%". A null rate makes format throw
                // IllegalArgumentException.
                model.setValue("taxrate", format1(obj.getBigDecimal("taxrate")), rowIndex);
                model.setValue("taxamount", obj.get("taxamount"), rowIndex);
                model.setValue("filtercondition", obj.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", obj.get("conditionjson"), rowIndex);
                model.setValue("differenceinvoice", obj.get("differenceinvoice"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    protected void addCustomParams(Map<String, Object> customParams) {
        super.addCustomParams(customParams);
        // These keys are set after the parent's keys, so they overwrite any same-named values the
        // parent put.
        customParams.put("entityType", "tcvat_income_invoice");
        customParams.put("ruleEntry", "tcvat_rule_income");
    }

    /**
     * 格式化税率
     *
     * @param num 税率
     */
    public String format1(BigDecimal num) {
        // DecimalFormat is not thread-safe, and this single static instance is shared by all
        // plugin instances, so each use locks on it.
        synchronized (format) {
            return format.format(num);
        }
    }

}
