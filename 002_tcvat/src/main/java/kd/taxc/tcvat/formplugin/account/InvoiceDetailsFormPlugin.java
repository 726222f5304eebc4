/*
 * Backs a popup edit form that lists the income invoice rows of one tax account serial number and,
 * after a save, recomputes draft deduction and roll-out figures. The query fills the grid row by
 * row and shows the tax rate as a whole percentage. The custom parameters name the invoice entity
 * and rule entry that this form works with. Recalculation after a save runs only for income-list
 * drafts of the zzsybnsr taxpayer type.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;

public class InvoiceDetailsFormPlugin extends AbstractEditPopFormPlugin implements EntryGridBindDataListener {
	/**
	 * One instance is shared by all forms, and DecimalFormat is not thread-safe, so every use goes
	 * through format1, which locks on it. The pattern scales by 100 and drops decimals, so 0.13
	 * becomes "13%".
	 */
	private static DecimalFormat format = new DecimalFormat("#%");
	private static final String entityName = "tcvat_income_invoice";
	private DeductionRolloutService deductionRolloutService = new DeductionRolloutService();
	
    @Override
    protected void queryRightList(Map<String, Object> customParams) {
        QFilter qFilter=new QFilter("taxaccountserialno","=",customParams.get("taxaccountserialno"));
        IDataModel model=this.getModel();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "taxperiod,invoiceamount,table,taxrate,taxamount,filtercondition,conditionjson,differenceinvoice", new QFilter[]{qFilter});
        // With no matching invoices, the grid is left untouched.
        if(dynamicObjects.size()>0){
            // Rows are created in one batch sized to the result and filled by index, so row stays
            // in step with the query order. The view is refreshed only after endInit.
            this.getModel().beginInit();
            this.getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int row = 0;
            for(DynamicObject dynamicObject:dynamicObjects){
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), row);
                model.setValue("invoiceamount", dynamicObject.get("invoiceamount"), row);
                model.setValue("table", dynamicObject.get("table"), row);
                model.setValue("taxrate", format1(dynamicObject.getBigDecimal("taxrate")), row);
                model.setValue("taxamount", dynamicObject.get("taxamount"), row);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), row);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), row);
                model.setValue("differenceinvoice",dynamicObject.get("differenceinvoice"),row);
                row++;
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }
    @Override
    protected void addCustomParams(Map<String, Object> customParams) {
        super.addCustomParams(customParams);
        // These are added to the parent's params, and entityType matches the entity queried in
        // queryRightList.
        customParams.put("entityType", entityName);
        customParams.put("ruleEntry", "tcvat_rule_income");
    }
    
    @Override
    protected void afterSave(Map<String,Object> params){
    	if("tcvat_income_list".equals(params.get("drafttype"))&&"zzsybnsr".equals(params.get("taxPayerType"))){
    		// Each returned date string is processed in turn. All four params must be present,
    		// since toString on a missing one throws.
    		List<String> dateList = TaxDeclarationService.getRealQuarter(params.get("draftpurpose").toString(),
    				params.get("orgid").toString(),
    				params.get("skssqq").toString(),
    				params.get("skssqz").toString());

    		for(String datestr:dateList) {
    			//汇总收入表中减征减免的收入
    			Map<String,BigDecimal> incomeJzjtAmount = deductionRolloutService.getIncomeJzjtAmount(params,datestr);
                //将计算的结果更新到草稿表的减除项目中
    			deductionRolloutService.updateDeductionDate(params,incomeJzjtAmount,datestr);
                //将计算的结果更新到草稿表的转出数据中
    			deductionRolloutService.updateRollOutDate(params,incomeJzjtAmount,datestr);
    		}
    		// These two calls run once, after the per-date loop, not once per date.
    		DeductionRolloutService.updateJzjtJxseDraft(params);
    		DeductionRolloutService.updateAddDeductionDraft(params);
    	}
    }
    
    private String format1(BigDecimal taxrate){
        synchronized (format) {
            return format.format(taxrate);
        }
    }
    
}
