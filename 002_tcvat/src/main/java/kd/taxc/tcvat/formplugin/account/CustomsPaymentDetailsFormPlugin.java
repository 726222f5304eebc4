/*
 * Fills the popup's entryentity grid with customs-collected VAT rows, and the deductiontype custom
 * parameter picks which source is read. Type 21 reads tcvat_customs_detail_bill rows that carry
 * the caller's taxaccountserialno. Type 3 reads tdm_customs_payment rows for the caller's org and
 * month that also pass the VAT-type, verification and selection filters. Both branches write every
 * row through one batch inside a beginInit/endInit pair and then refresh the grid. When a query
 * returns nothing, no rows are added.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 海关代征增值税缴纳抵扣明细
 */
public class CustomsPaymentDetailsFormPlugin extends AbstractEditPopFormPlugin {


    @Override
    protected void queryRightList(Map<String, Object> customParams) {
        // The value is compared with String.equals, so it matches a branch only when it is the
        // string "21" or "3". Any other value, including a non-string object, leaves the grid
        // unchanged.
        Object deductiontype = customParams.get("deductiontype");
        //进口报关单
        if ("21".equals(deductiontype)) {
            // This query has only one filter, so every detail row with the same serial number is
            // listed.
            QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_customs_detail_bill",
                    "id,tax_period,custom_declaration_no ,dept_name,second_dept_name,total_tax_amount,effective_tax_amount,unit_price,invoice_date",
                    new QFilter[]{qFilter});

            IDataModel model = this.getModel();
            if (dynamicObjects.size() > 0) {
                // beginInit/endInit wrap the bulk setValue calls so that they count as
                // initialization and not as separate user edits.
                model.beginInit();
                // All rows are created first. rowIndex then moves up once per record, so record n
                // is written to row n.
                model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
                int rowIndex = 0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // tax_period must hold a Date because of the cast. It is shown as a "yyyy-MM"
                    // string, meaning four-digit year, hyphen, two-digit month.
                    model.setValue("period", DateUtils.format((Date) dynamicObject.get("tax_period"), "yyyy-MM"), rowIndex);
                    // The declaration number goes into the same specialtaxcode column that the
                    // type 3 branch fills, so both sources share one grid layout.
                    model.setValue("specialtaxcode", dynamicObject.getString("custom_declaration_no"), rowIndex);
                    model.setValue("unitname", dynamicObject.getString("dept_name"), rowIndex);
                    model.setValue("unitname2", dynamicObject.getString("second_dept_name"), rowIndex);
                    model.setValue("taxtotal", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
                    model.setValue("yxdkskje", dynamicObject.getBigDecimal("effective_tax_amount"), rowIndex);
                    model.setValue("unit_price", dynamicObject.getBigDecimal("unit_price"), rowIndex);
                    model.setValue("invoice_date", dynamicObject.getDate("invoice_date"), rowIndex);
                    rowIndex++;
                }
                model.endInit();
                // The grid is redrawn only after endInit, so the batch-written values become
                // visible.
                this.getView().updateView("entryentity");
            }
        }
        //海关缴款书
        if ("3".equals(deductiontype)) {
            // orgid goes through String.valueOf and then Long.valueOf, so either a numeric or a
            // string id is accepted. A missing orgid becomes "null" and fails to parse.
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(String.valueOf(customParams.get("orgid"))));
            // The period parameter is parsed with the same "yyyy-MM" pattern that the grid uses
            // for display.
            QFilter periodFilter = new QFilter("period", QCP.equals, DateUtils.stringToDate(String.valueOf(customParams.get("period")), "yyyy-MM"));
            QFilter taxTypeFilter = new QFilter("type", QCP.equals, "zzs");
            QFilter verifystatusFilter = new QFilter("verifystatus", QCP.equals, "true");
            // All three conditions must hold together: selectstatus 1, certstatus 1 or 2, and
            // selectresult 1.
            QFilter cometermstatus = new QFilter("selectstatus", QCP.equals, "1").and("certstatus", QCP.in, new String[]{"1", "2"}).and("selectresult", QCP.equals, "1");
            IDataModel model = this.getModel();
            String selectFields = "period,specialtaxcode,unitname,taxtotal,yxdkskje";
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_customs_payment", selectFields, new QFilter[]{orgFilter, periodFilter,
                    taxTypeFilter, verifystatusFilter, cometermstatus});
            if (dynamicObjects.size() > 0) {
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
                int rowIndex = 0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    model.setValue("period", DateUtils.format((Date) dynamicObject.get("period"), "yyyy-MM"), rowIndex);
                    // These values are copied as raw objects, not through typed getters as in the
                    // type 21 branch.
                    model.setValue("specialtaxcode", dynamicObject.get("specialtaxcode"), rowIndex);
                    model.setValue("unitname", dynamicObject.get("unitname"), rowIndex);
                    model.setValue("taxtotal", dynamicObject.get("taxtotal"), rowIndex);
                    model.setValue("yxdkskje", dynamicObject.get("yxdkskje"), rowIndex);
                    rowIndex++;
                }
                model.endInit();
                this.getView().updateView("entryentity");
            }
        }

    }

    @Override
    protected boolean check(Map<String, Object> customParams) {
        return super.check(customParams);
    }
}
