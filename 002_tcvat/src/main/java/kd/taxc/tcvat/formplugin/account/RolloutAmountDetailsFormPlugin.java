/*
 * Lists rollout amount detail rows for one tax account serial number in an edit pop-up and hands
 * the saving of adjustments to DeductionRolloutService. The queryRightList override queries the
 * entity named by the entry custom parameter and copies each record into entryentity. Three of
 * those columns are formatted according to the jzjt parameter. updateFiled and addRollOutRecord
 * only forward their arguments to the service.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;

public class RolloutAmountDetailsFormPlugin extends AbstractEditPopFormPlugin {
    /**
     * These are all the fields read from the detail entity; jzjtxse, xsehe and hfbl are used only
     * when jzjt is neither "0" nor "1".
     */
    private static final String COMMON_FIELDS = "skssqq,table,amountfield,datatype," +
            "datadirection,fetchamount,amount,filtercondition,jzjtxse,xsehe,hfbl,jzjtrolloutamount,conditionjson";
    /**
     * Placeholder text for the three jzjt-dependent columns when jzjt is "1".
     */
    private static final String NULL_DATA_STRING = "--";

    @Override
    protected void queryRightList(Map<String, Object> customParams) {
        // Records are matched by the serial number the opener passes; RolloutFormPlugin, for
        // example, sends the clicked row's serialno.
        QFilter qFilter = new QFilter("taxaccountserialno",QCP.equals, customParams.get("taxaccountserialno"));

        IDataModel model = getModel();

        String entityName = (String) customParams.get("entry");
        String jzjt = (String) customParams.get("jzjt");

        // When jzjt is "0", nothing is queried and the grid stays empty.
        if(!StringUtils.equals("0",jzjt)){
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, COMMON_FIELDS, new QFilter[]{qFilter});

            if(dynamicObjects.size()>0){
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity",dynamicObjects.size());
                int rowIndex=0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // The record's skssqq is shown in the taxperiod column.
                    model.setValue("taxperiod",dynamicObject.get("skssqq"),rowIndex);
                    model.setValue("table",dynamicObject.get("table"),rowIndex);
                    model.setValue("amountfield",dynamicObject.get("amountfield"),rowIndex);
                    model.setValue("datatype",dynamicObject.get("datatype"),rowIndex);
                    model.setValue("datadirection",dynamicObject.get("datadirection"),rowIndex);
                    model.setValue("fetchamount",dynamicObject.get("fetchamount"),rowIndex);
                    model.setValue("amount",dynamicObject.get("amount"),rowIndex);
                    model.setValue("filtercondition",dynamicObject.get("filtercondition"),rowIndex);
                    model.setValue("conditionjson",dynamicObject.get("conditionjson"),rowIndex);
                    // jzjt "1" shows "--" in the three columns; any other value apart from "0"
                    // shows the computed figures.
                    if("1".equals(jzjt)){
                        model.setValue("jzjtxsetxt",NULL_DATA_STRING,rowIndex);
                        model.setValue("xsehetxt",NULL_DATA_STRING,rowIndex);
                        model.setValue("hfbl",NULL_DATA_STRING,rowIndex);
                    }else{
                        // Amounts are rounded to two decimals, half up; for example, 12.345
                        // becomes 12.35.
                        model.setValue("jzjtxsetxt",dynamicObject.getBigDecimal("jzjtxse").setScale(2,BigDecimal.ROUND_HALF_UP),rowIndex);
                        model.setValue("xsehetxt",dynamicObject.getBigDecimal("xsehe").setScale(2,BigDecimal.ROUND_HALF_UP),rowIndex);
                        // hfbl is shown as percent text: 0.12345 times 100 is 12.345, which rounds
                        // to 12.35 and is displayed as "12.35%".
                        model.setValue("hfbl",dynamicObject.getBigDecimal("hfbl").multiply(new BigDecimal(100)).setScale(2,BigDecimal.ROUND_HALF_UP).toString()+"%",rowIndex);
                    }
                    model.setValue("jzjtrolloutamount",dynamicObject.get("jzjtrolloutamount"),rowIndex);
                    rowIndex++;
                }
                model.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }
    @Override
    protected void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        // Passes all arguments unchanged to DeductionRolloutService.updateFiled.
        DeductionRolloutService.updateFiled(draftObj, fieldName, adjustsumamount, updateDraft);
    }

    @Override
    protected void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams,
                                    List<DynamicObject> saveList, BigDecimal oldRuleAdjustAmount, BigDecimal oldManualAdjustAmount,
                                    BigDecimal ruleAdjustAmount, BigDecimal manualAdjustAmount) {
        // Forwards all arguments to DeductionRolloutService.addRollOutRecord, adding this form's
        // model as the first argument.
        DeductionRolloutService.addRollOutRecord(getModel(), tzsm0, tzsm1, oldRuleTzsm, oldManualTzsm,
                customParams, saveList, oldRuleAdjustAmount, oldManualAdjustAmount,
                ruleAdjustAmount, manualAdjustAmount);
    }
}
