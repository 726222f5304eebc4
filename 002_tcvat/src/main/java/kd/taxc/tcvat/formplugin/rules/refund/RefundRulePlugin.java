/*
 * Backs the refund rule bill form: it fills and checks the tax organization, narrows the
 * refund-type picker, enforces entry rows on save and fills new entry rows. On new data the org
 * comes from the show parameters and is then checked through a remote service call. The org is
 * cleared with an error when it is not a general taxpayer. The refund-type number decides which
 * entries a save must contain, and choosing one of the special types empties entryentity1 and
 * entryentity2, which matches that save rule. Each newentry operation copies the bill name into
 * the rows selected in the matching grid.
 */
package kd.taxc.tcvat.formplugin.rules.refund;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcvat.formplugin.rules.VatRateSetHandler;

import org.apache.commons.lang3.ObjectUtils;

public class RefundRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    public static final String REFUND_TYPE = "refundtype";
    /**
     * Refund-type numbers that need no entryentity1 or entryentity2 rows; choosing one clears
     * those two entries, and a save then only requires rows in entryentity.
     */
    private static List<String> SPECIAL_REFUND_TYPE = Arrays.asList("xxqy", "ybqy", "wxqy");

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, beforeF7Select would not run for the refund-type picker.
        BasedataEdit refundtype = this.getControl(REFUND_TYPE);
        refundtype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //带出税务组织
        Object createorg = customParams.get("createorg");
        // The createorg and orgid parameters are used once and then removed from the show
        // parameters.
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        //一般纳税人
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null != org) {
            // Queries the VAT tax-main records for this one org under the CHN taxation system; the
            // id is wrapped in a single-element list as the service expects.
            TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,
                    TaxcMainConstant.TAXC_MAIN_CARD_FILED, "TaxcMainMService", "queryTaxcMainZzsByOrgId",
                    new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
            // Returns early only if the call succeeded, returned data and at least one record is a
            // general taxpayer; a failed call or empty data also ends in the error below.
            if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr((List) listTaxResult.getData());
                if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                    return;
                }
            }
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用留抵退税规则，无法执行当前操作。", "RefundRulePlugin_2", "taxc-tcvat", new Object[0])));
            // Setting 0 empties the org field, so the rule cannot be kept for an org that is not a
            // general taxpayer.
            this.getModel().setValue("org", 0L);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (REFUND_TYPE.equals(e.getProperty().getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getCustomParams().put("taxtype", "1");
            // Limits the picker's tree to the node numbered sqthxm and passes tax type 1 to the
            // list page.
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "=", "sqthxm"));
            formShowParameter.setCaption(ResManager.loadKDString("退税企业类型", "RefundRulePlugin_0", "taxc-tcvat", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The rate handler runs before every operation, not just save, and before the row checks.
        VatRateSetHandler.doSetVatRateWhileZJQS(this.getModel(), TcvatRuleEntryEntityEnum.TCVAT_RULE_REFUND);
        if (args.getSource() instanceof Save) {
            DynamicObject refundtype = (DynamicObject) this.getModel().getValue(REFUND_TYPE);
            if (ObjectUtils.isNotEmpty(refundtype)) {
                // Blank rows are dropped first so they do not count towards the row checks below.
                this.getModel().clearNoDataRow();
                String number = refundtype.getString("number");
                // For example, number ybqy skips this check but still needs a row in entryentity;
                // any other number needs rows in all three entries.
                if (!SPECIAL_REFUND_TYPE.contains(number)) {
                    if (this.getModel().getEntryEntity("entryentity1").getRowCount() == 0 || this.getModel().getEntryEntity("entryentity2").getRowCount() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("取数配置至少配置一行", "RefundRulePlugin_1", "taxc-tcvat", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                if (this.getModel().getEntryEntity("entryentity").getRowCount() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("取数配置至少配置一行", "RefundRulePlugin_1", "taxc-tcvat", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The suffix picks both the grid and the column: newentry1 gives grid entryentity1 and
        // field bizname1, while plain newentry gives entryentity and bizname.
        if (operateKey.startsWith("newentry")) {
            String suffix = operateKey.replace("newentry", "");
            EntryGrid entryGrid = this.getControl("entryentity" + suffix);
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                this.getModel().setValue("bizname" + suffix, this.getModel().getValue("name"), selectRow);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (REFUND_TYPE.equals(name)) {
            DynamicObject refundtype = (DynamicObject) this.getModel().getValue(REFUND_TYPE);
            if (ObjectUtils.isNotEmpty(refundtype)) {
                String number = refundtype.getString("number");
                // Clearing here keeps the entries in line with the save check, which does not ask
                // special types for rows in these two entries.
                if (SPECIAL_REFUND_TYPE.contains(number)) {
                    this.getModel().deleteEntryData("entryentity1");
                    this.getModel().deleteEntryData("entryentity2");
                }
            }
        }
    }
}
