/*
 * Shows input deduction detail records in a bill list rather than filling a grid, and formats some
 * of their columns cell by cell. initialize filters the list by tax account serial number, adds
 * the deduction type when draftpurpose is "nssb", sorts by base invoice type number descending and
 * hooks packageData. check mirrors the deduction-details check with the amounts swapped.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

/**
 * title:杭州本地化申报-进项抵扣明细FormPlugin
 */
public class HzDeductionInputDetailsFormPlugin extends AbstractEditPopFormPlugin {
    private DeductionService deductionService = new DeductionService();
    @Override
    public void initialize() {
        BillList billlist = (BillList) this.getControl("billlistap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        QFilter qFilter =  new QFilter("taxaccountserialno","=",customParams.get("taxaccountserialno"));
        // Only the "nssb" draft purpose narrows the list to one deduction type; any other purpose
        // shows every deduction type for the serial number.
        if(StringUtil.equals("nssb", (String) customParams.get("draftpurpose"))){
            qFilter.and(new QFilter("deductiontype","=",customParams.get("deductiontype")));

        }
        billlist.setFilter(qFilter);
        billlist.setOrderBy("baseinvoicetype.number desc");

        // The listener runs as each list cell is packaged for display, which lets packageData
        // replace the shown text without touching the stored data.
        billlist.addPackageDataListener(event -> {
            packageData(event);
        });
    }

    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc =(AbstractColumnDesc) e.getSource();
        DynamicObject d = (DynamicObject) e.getRowData();
        if(columnDesc.getKey().equals("jzjtxse") || columnDesc.getKey().equals("xsehe") || columnDesc.getKey().equals("hfbl")){
            String consumertype = d.getString("consumertype");
            // For consumertype "4", all three columns show "--" in place of their values.
            if("4".equals(consumertype)){
                e.setFormatValue("--");
            }else if("5".equals(consumertype) && columnDesc.getKey().equals("hfbl")){
                DecimalFormat df = new DecimalFormat("#0.00");
                // The stored ratio is scaled to a percentage with two decimals; for example,
                // "0.1234" becomes 12.34 and is shown as "12.34%". Other consumer types keep the
                // default format.
                String str = df.format(Double.parseDouble(d.getString("hfbl")) * 100 ) ;
                e.setFormatValue(str + "%");
            }
        }
    }


    /**
     * Left empty because the bill list loads its own rows through the filter set in initialize.
     */
    @Override
    protected void queryRightList(Map<String, Object> customParams) {

    }

    @Override
    protected boolean check(Map<String, Object> customParams) {
        BigDecimal taxamount = deductionService.queryUpdateDraft(customParams, "taxamount");
        // Field "inputtaxamount" is checked with the form's adjusted sum as the first amount and
        // the draft's tax amount as the second.
        boolean result = deductionService.check(customParams,"inputtaxamount",(BigDecimal) this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT), taxamount);
        if(result){
            this.getView().showErrorNotification(ResManager.loadKDString("即征即退进项税额应当小于或等于税额，请重新录入。", "HzDeductionInputDetailsFormPlugin_0", "taxc-tcvat", new Object[0]));
            return true;
        }
        return super.check(customParams);
    }
}
