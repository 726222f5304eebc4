/*
 * Fills a popup detail grid with the rows of the detail entity named by the "entry" parameter that
 * belong to one taxaccountserialno. Edits go back through DeductionRolloutService. queryRightList
 * does nothing when jzjt is "0". Otherwise it copies each record into "entryentity" and fills the
 * three text columns either with a placeholder or with rounded values, depending on jzjt.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

/**
 * @desc 明细
 */
public class HzRolloutAmountDetailsFormPlugin extends AbstractEditPopFormPlugin {

    /**
     * Columns fetched in one query; jzjtxse, xsehe and hfbl are only read when jzjt is neither "0"
     * nor "1".
     */
    private static final String COMMON_FIELDS = "org, suborg, declaretype," +
            "startdate,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition," +
            "jzjtxse,xsehe,hfbl,jzjtrolloutamount,conditionjson";
    
    /**
     * Shown in the jzjtxsetxt, xsehetxt and hfbl cells when jzjt is "1".
     */
    private static final String NULL_DATA_STRING = "--";

    @Override
    public void queryRightList(Map<String, Object> customParamMap) {
        // Only detail rows tied to the serial number passed in by the opener are listed.
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParamMap.get("taxaccountserialno"));
        IDataModel model = this.getModel();
        String entry = (String)customParamMap.get("entry");
        String jzjt = (String) customParamMap.get("jzjt");
        // A null jzjt also passes this check and then takes the formatting branch, because
        // "1".equals(null) is false.
        if (!StringUtils.equals("0",jzjt)) {
            DynamicObjectCollection drafts = QueryServiceHelper.query(entry, COMMON_FIELDS, new QFilter[]{qFilter});
            // With no matching records no rows are created, but the org columns below are still
            // hidden.
            if (drafts.size() > 0) {
                model.beginInit();
                // Rows are created first so that index, which follows the query order, addresses
                // an existing row in each setValue.
                model.batchCreateNewEntryRow("entryentity",drafts.size());
                int index = 0;
                for (DynamicObject r : drafts) {
                    model.setValue("taxperiod",r.get("startdate"),index);
                    model.setValue("table",r.get("table"),index);
                    model.setValue("amountfield",r.get("amountfield"),index);
                    model.setValue("datatype",r.get("datatype"),index);
                    model.setValue("datadirection",r.get("datadirection"),index);
                    model.setValue("fetchamount",r.get("fetchamount"),index);
                    model.setValue("amount",r.get("amount"),index);
                    model.setValue("filtercondition",r.get("filtercondition"),index);
                    model.setValue("conditionjson",r.get("conditionjson"),index);
                    // jzjt "1" shows "--" instead of computed figures.
                    if ("1".equals(jzjt)) {
                        model.setValue("jzjtxsetxt", NULL_DATA_STRING, index);
                        model.setValue("xsehetxt", NULL_DATA_STRING, index);
                        model.setValue("hfbl", NULL_DATA_STRING, index);
                    } else {
                        // Amounts are rounded half up to two places, for example 1234.565 becomes
                        // 1234.57.
                        model.setValue("jzjtxsetxt", r.getBigDecimal("jzjtxse").setScale(2, BigDecimal.ROUND_HALF_UP), index);
                        model.setValue("xsehetxt", r.getBigDecimal("xsehe").setScale(2, BigDecimal.ROUND_HALF_UP), index);
                        // hfbl is treated as a fraction and shown as a percentage text, for
                        // example 0.12345 times 100 is 12.345, which rounds to "12.35%".
                        model.setValue("hfbl", r.getBigDecimal("hfbl").multiply(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%" , index);
                    }
                    model.setValue("jzjtrolloutamount",r.get("jzjtrolloutamount"),index);
                    index++;
                }
                // endInit closes the batch opened by beginInit, and updateView then pushes the
                // filled rows to the client grid.
                model.endInit();
                this.getView().updateView("entryentity");
            }
            this.getView().setVisible(Boolean.FALSE,"declaretype","orgname","org");
        }
    }

    @Override
    protected void updateFiled(DynamicObject draft,String fieldName,Object adjustsumamount,String updateDraft) {
        DeductionRolloutService.updateFiled(draft,fieldName,adjustsumamount,updateDraft);
    }

    @Override
    protected void addRollOutRecord(String tzsm0,String tzsm1,Object oldRuleTzsm,Object oldManualTzsm,Map<String, Object> customParamMap,List<DynamicObject> saveList,
                                    BigDecimal oldRuleAdjustAmount ,BigDecimal oldManualAdjustAmount ,BigDecimal ruleAdjustAmount,BigDecimal manualAdjustAmount) {
        DeductionRolloutService.addRollOutRecord(this.getModel(), tzsm0, tzsm1, oldRuleTzsm, oldManualTzsm,customParamMap, saveList, oldRuleAdjustAmount,oldManualAdjustAmount,ruleAdjustAmount ,manualAdjustAmount);
    }
}
