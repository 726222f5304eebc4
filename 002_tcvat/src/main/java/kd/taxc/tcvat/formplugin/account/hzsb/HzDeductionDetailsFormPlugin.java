/*
 * Fills the "entryentity" grid with deduction detail records and checks the adjusted sum before
 * the superclass check. queryRightList selects tcvat_hz_deduct_detail records by tax account
 * serial number and deduction type, ordered by base invoice type. check compares the draft's input
 * tax amount with the form's adjusted sum through DeductionService, shows an error and returns
 * true when the service reports a problem.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

/**
 * title:杭州本地化申报-抵扣明细FormPlugin
 */
public class HzDeductionDetailsFormPlugin extends AbstractEditPopFormPlugin {
    /**
     * Holds the service that reads the draft amount and performs the comparison in check.
     */
    private DeductionService deductionService = new DeductionService();
    @Override
    public void queryRightList(Map<String, Object> customParams) {
        // Both filters must match, so records are limited to one tax account serial number and one
        // deduction type.
        QFilter qFilter =  new QFilter("taxaccountserialno","=",customParams.get("taxaccountserialno"));
        QFilter typeFilter = new QFilter("deductiontype","=",customParams.get("deductiontype"));
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_hz_deduct_detail", "deductiontype,suborg, type, baseinvoicetype,invoicecode,voucherno,goodsname, amount,taxamount,effectivetaxamount,startdate, org",
                new QFilter[]{qFilter,typeFilter},"baseinvoicetype");
        int rowIndex = 0;
        // An empty query result adds no rows, and the view is not updated.
        if(dynamicObjects.size() > 0){
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The period column shows only the year and month of the record's start date, as
                // "yyyy-MM".
                model.setValue("taxperiod",DateUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM"),rowIndex);
                model.setValue("type",dynamicObject.getString("type"),rowIndex);
                model.setValue("baseinvoicetype",dynamicObject.getString("baseinvoicetype"),rowIndex);
                model.setValue("invoicecode",dynamicObject.get("invoicecode"),rowIndex);
                model.setValue("voucherno",dynamicObject.get("voucherno"),rowIndex);
                model.setValue("goodsname",dynamicObject.get("goodsname"),rowIndex);
                model.setValue("amount",dynamicObject.get("amount"),rowIndex);
                model.setValue("taxamount",dynamicObject.get("taxamount"),rowIndex);
                model.setValue("effectivetaxamount",dynamicObject.get("effectivetaxamount"),rowIndex);
                // The grid's org column is filled from the record's suborg field, not from its org
                // field.
                model.setValue("org",dynamicObject.get("suborg"),rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    protected boolean check(Map<String, Object> customParams) {

        // Reads the current input tax amount from the draft that the custom parameters identify.
        BigDecimal inputtaxamount = deductionService.queryUpdateDraft(customParams, "inputtaxamount");
        // Field "taxamount" is checked with the draft input tax as the first amount and the form's
        // adjusted sum as the second; the input-details plugin passes them the other way round.
        boolean result = deductionService.check(customParams,"taxamount", inputtaxamount,
                (BigDecimal) this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT));
        if(result){
            this.getView().showErrorNotification(ResManager.loadKDString("即征即退进项税额应当小于或等于税额，请重新录入。", "HzDeductionDetailsFormPlugin_0", "taxc-tcvat", new Object[0]));
            // true is returned together with the error message, and in that case the superclass
            // check is skipped.
            return true;
        }
        return super.check(customParams);

    }
}
